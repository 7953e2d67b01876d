/*
 * Shows the locally stored shopping stations as a list of tappable rows separated by dividers. The
 * list comes from ShoppingManager and is kept in mShoppingStations for the divider check. Tapping
 * a row pushes a StationOffersFragment for that station's id through FragmentHelper.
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
import de.caldetix.lokin.managers.ShoppingManager;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.shopping.ShoppingStation;

import java.util.List;

public class ShoppingStationFragment extends BaseFragment {


    private List<ShoppingStation> mShoppingStations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shopping_station, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TrackingManager.trackScreen(mActivity, "BAHNHOEFE");

        // LinearLayout, where the views will be addded
        final LinearLayout container = (LinearLayout) view.findViewById(R.id.shopstations_container);

        // inflates the row layout
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

        // The list is iterated directly, so it must be non-null; an empty list leaves the
        // container without rows.
        mShoppingStations = ShoppingManager.getInstance().getLocalShoppingStations(mActivity);

        for (final ShoppingStation s : mShoppingStations) {
            // row view
            View element = inflater.inflate(R.layout.item_branches, container, false);

            // set data
            ((TextView) element.findViewById(R.id.item_branches_text)).setText(s.getStationName());


            // open station offers on tap
            element.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The id becomes a String by concatenation with an empty string, so id 42 is
                    // passed as "42"; every station screen is added with the same "Bahnhof" label.
                    FragmentHelper.getInstance().addFragment(mActivity, StationOffersFragment.newInstance("" + s.getId()),
                            "Bahnhof");
                }
            });


            // add row view
            container.addView(element);

            // A divider follows each row except rows whose station equals the last entry, so n
            // distinct stations give n minus one dividers.
            if (!s.equals(mShoppingStations.get(mShoppingStations.size() - 1))) {
                View lineView = inflater.inflate(R.layout.shopping_divider, container, false);
                container.addView(lineView);

            }


        }
    }
}
