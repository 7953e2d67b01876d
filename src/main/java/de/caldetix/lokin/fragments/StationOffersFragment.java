/*
 * Lists the shop and service branches of one station, identified by the id string passed to
 * newInstance. The station name is looked up locally from that id. The branch list comes either
 * from mStationInfos, kept from an earlier load, or from the shopping webservice; a fetched list
 * is sorted and stored in that field. Each branch becomes a clickable row that opens a
 * ShopListFragment for that branch, with a divider between rows.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.MigrateCallback;
import de.caldetix.lokin.managers.RetrofitError;
import de.caldetix.lokin.managers.ShoppingManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.shopping.Branches;
import de.caldetix.lokin.models.shopping.StationInfos;
import de.caldetix.lokin.webservices.ShoppingWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import retrofit2.Response;

/**
 * Fragment which is displayed if user has selected to get a list of shops and services for a choosen station.
 */
public class StationOffersFragment extends BaseFragment {

    /**
     * Argument key. The id is stored as a String but must parse as an int for the name lookup.
     */
    private static final String CURRENT_STATION_ID = "CURRENT_STATION_ID";
    /**
     * Null until the first successful request. Once set, later onViewCreated calls on this
     * instance build rows from it without a new request.
     */
    private StationInfos mStationInfos;


    public static StationOffersFragment newInstance(String id) {
        StationOffersFragment fragment = new StationOffersFragment();
        Bundle args = new Bundle();
        args.putString(CURRENT_STATION_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_station_offers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Tracking and navigation setup run before super.onViewCreated and use the mActivity
        // inherited from BaseFragment.
        TrackingManager.trackScreen(mActivity, "BAHNHOEFE_DETAILS");
        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);
        super.onViewCreated(view, savedInstanceState);

        final LinearLayout container = (LinearLayout) view.findViewById(R.id.station_offers_container);

        TextView stationName = (TextView) view.findViewById(R.id.station_offers_name);
        final LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ShoppingWebservice service = WebserviceFactory.createService(ShoppingWebservice.class, "http://config.app.example/");
        // Integer.parseInt throws NumberFormatException if the id is missing or not numeric, which
        // aborts view creation.
        final String stationNameString = ShoppingManager.getInstance().getStationNameById(mActivity, Integer.parseInt(getArguments().getString(CURRENT_STATION_ID, null)));
        stationName.setText(stationNameString);

        // Cached branches are reused here; they were already passed through sortBranches when
        // first fetched.
        if(mStationInfos != null) {
            final String station = mStationInfos.getStationName();
            for (final Branches b : mStationInfos.getBranches()) {
                View element = inflater.inflate(
                        R.layout.item_branches, container,
                        false);
                TextView text = (TextView) element
                        .findViewById(R.id.item_branches_text);
                text.setText(b.getType());
                element.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each row's listener captures its own branch b and the locally looked-up
                        // name. The name from the webservice data, station, is passed as
                        // addFragment's third argument.
                        FragmentHelper.getInstance().addFragment(mActivity, ShopListFragment.newInstance(b, stationNameString), station);
                    }
                });
                container.addView(element);
                // A divider follows every row except the one equal to the last branch. With
                // branches A, B, C the container gets A, divider, B, divider, C.
                if (!b.equals(mStationInfos.getBranches().get(
                        mStationInfos.getBranches().size() - 1))) {
                    View divider = inflater.inflate(
                            R.layout.shopping_divider, container,
                            false);
                    container.addView(divider);
                }
            }
        } else {
            // The request sends the raw id string. The callback builds rows the same way as the
            // cached path above.
            service.getStationInfos(getArguments().getString(CURRENT_STATION_ID, null)).enqueue(new MigrateCallback<StationInfos>() {
                @Override
                public void success(final StationInfos stationInfos, Response response) {
                    // The response is stored, then sortBranches is called on it before rows are
                    // built. Both paths therefore list rows in the order sortBranches leaves.
                    mStationInfos = stationInfos;
                    mStationInfos.sortBranches();
                    final String station = stationInfos.getStationName();
                    for (final Branches b : stationInfos.getBranches()) {
                        View element = inflater.inflate(
                                R.layout.item_branches, container,
                                false);
                        TextView text = (TextView) element
                                .findViewById(R.id.item_branches_text);
                        text.setText(b.getType());
                        element.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FragmentHelper.getInstance().addFragment(mActivity, ShopListFragment.newInstance(b, stationNameString), station);
                            }
                        });
                        container.addView(element);
                        if (!b.equals(stationInfos.getBranches().get(
                                stationInfos.getBranches().size() - 1))) {
                            View divider = inflater.inflate(
                                    R.layout.shopping_divider, container,
                                    false);
                            container.addView(divider);
                        }
                    }
                }

                // On failure no rows are added, so the view shows only the station name.
                @Override
                public void failure(RetrofitError error) {

                }
            });
        }


    }
}
