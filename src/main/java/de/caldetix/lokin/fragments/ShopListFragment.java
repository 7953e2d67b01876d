/*
 * Lists the shops of one branch, with the branch's type as heading. newInstance stores the branch
 * as Gson JSON and a station name in the arguments. onViewCreated rebuilds the Branches object and
 * adds one tappable row per shop, with dividers between rows. A tap pushes a ShopDetailFragment
 * for that shop through FragmentHelper and forwards the station name and branch type.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.FragmentHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.shopping.Branches;
import de.caldetix.lokin.models.shopping.Shops;

public class ShopListFragment extends BaseFragment {

    private static final String CURRENT_BRANCHE = "CURRENT_BRANCHE";
    private static final String SATION_NAME = "SATION_NAME";



    /**
     * The branch is serialised to a JSON string for the bundle; onViewCreated parses it back with
     * Gson.
     */
    public static ShopListFragment newInstance(Branches b, String staionName) {
        ShopListFragment fragment = new ShopListFragment();

        Gson gson = new Gson();

        Bundle args = new Bundle();
        args.putString(CURRENT_BRANCHE, gson.toJson(b));
        args.putString(SATION_NAME, staionName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shop_list, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        TrackingManager.trackScreen(mActivity, "BAHNHOEFE_DETAILS_SHOPS");

        super.onViewCreated(view, savedInstanceState);

        // get views
        final LinearLayout container = (LinearLayout) view.findViewById(R.id.shops_container);
        final TextView brancheName = (TextView) view.findViewById(R.id.shops_branche_name);

        // inflater for row layout
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);


        // Now we'll parse that Json to get a Branches object

        Gson gson = new Gson();
        // Requires the arguments set by newInstance; the branch's shop list must also be non-null
        // for the loop below.
        final Branches currentBranche = gson.fromJson(getArguments().getString(CURRENT_BRANCHE), Branches.class);

        // set header text
        brancheName.setText(currentBranche.getType());


        for (final Shops shop : currentBranche.getShops()) {
            // row view
            final View element = inflater.inflate(R.layout.item_branches, container, false);

            // set data
            ((TextView) element.findViewById(R.id.item_branches_text)).setText(shop.getName());


            // open shop details on tap
            element.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The arguments are read again at tap time, and the shop name is passed to
                    // addFragment together with the new fragment.
                    FragmentHelper.getInstance().addFragment(mActivity, ShopDetailFragment.newInstance(shop, getArguments().getString(SATION_NAME),
                                    currentBranche.getType()),
                            shop.getName());
                }
            });



            // add row view
            container.addView(element);

            // No divider follows a shop equal to the last list entry, so four distinct shops give
            // four rows and three dividers.
            if (!shop.equals(currentBranche.getShops().get(currentBranche.getShops().size() - 1))) {
                View lineView = inflater.inflate(R.layout.shopping_divider, container, false);
                container.addView(lineView);

            }

        }

    }
}
