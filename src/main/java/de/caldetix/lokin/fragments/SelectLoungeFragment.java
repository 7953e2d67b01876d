/*
 * Shows the list of active lounges as tappable rows. A web service call is started first, and when
 * it succeeds it stores its result in the shared LoungeManager.loungesInFeed field and writes it
 * to the lounges.json cache. The rows are built right away from whatever loungesInFeed holds at
 * that moment, or from the cache file when that field is null. A result that arrives from this
 * call is therefore shown only the next time this view is created. Tapping a row hands its lounge
 * to NavigationHelper.openLounge.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.LoungeManager;
import de.caldetix.lokin.managers.MigrateCallback;
import de.caldetix.lokin.managers.RetrofitError;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.lounge.Lounge;
import de.caldetix.lokin.models.lounge.LoungeResult;
import de.caldetix.lokin.webservices.ConfigWebservice;
import de.caldetix.lokin.webservices.WebserviceFactory;

import java.lang.reflect.Type;

import retrofit2.Response;

public class SelectLoungeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_lounge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Service Calls for lounge feed, we want the config service of lokin
        ConfigWebservice loungeFeed = WebserviceFactory.createService(ConfigWebservice.class, ConfigWebservice.URL_API);

        // do the web service call
        loungeFeed.getLounges().enqueue(new MigrateCallback<LoungeResult>() {
            // Runs after the enqueued call returns, usually after the rows below have been built;
            // it only updates shared state and the cache and does not touch rows already on
            // screen.
            @Override
            public void success(LoungeResult loungeResult, Response response) {

                // set loungeFeed
                LoungeManager.loungesInFeed = loungeResult;

                // save to cache
                FileHelper.saveJsonToCache(mActivity, loungeResult, "lounges.json");
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });


        // Assigned once in either branch; it can still be null when loungesInFeed is null and the
        // cache yields nothing, which the null check before the loop handles.
        final LoungeResult lounges;
        if (LoungeManager.loungesInFeed != null) {
            lounges = LoungeManager.loungesInFeed;

            FileHelper.saveJsonToCache(mActivity, lounges, "lounges.json");

        } else { // load from disc if no data available
            // The TypeToken gives the full runtime type that the cache loader needs to rebuild a
            // LoungeResult from JSON.
            Type listType = new TypeToken<LoungeResult>() {


            }.getType();

            lounges = (LoungeResult) FileHelper.loadJsonFromCache("lounges.json", (mActivity), listType);
        }

        TrackingManager.trackScreen(mActivity, "LOUNGE_UEBERSICHT");

        // the container
        final LinearLayout container = (LinearLayout) view.findViewById(R.id.fragment_lounge_container);

        // inflates the row layout
        final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

        if (lounges != null) {


            for (final Lounge lounge : lounges.getItemList()) {
                // Inactive lounges get neither a row nor a divider.
                if (lounge.isActive()) {
                    View element = inflater.inflate(R.layout.item_lounge_chats, container, false);

                    ((TextView) element.findViewById(R.id.item_lounge_title)).setText(lounge.getTitle());
                    ((TextView) element.findViewById(R.id.item_lounge_desc)).setText(lounge.getDescription());

                    // Lounges flagged by isDBLounge swap the default avatar for the alternate one;
                    // the others keep the layout's default avatar.
                    if (lounge.isDBLounge()){
                        (element.findViewById(R.id.timeline_lounge_avatar)).setVisibility(View.GONE);
                        (element.findViewById(R.id.timeline_db_lounge_avatar)).setVisibility(View.VISIBLE);
                    }

                    element.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NavigationHelper.getInstance().openLounge(mActivity, lounge);
                        }
                    });

                    // A divider goes before each row except the first one added, so three active
                    // lounges give row, divider, row, divider, row.
                    if (container.getChildCount() != 0) {
                        View lineView = inflater.inflate(R.layout.shopping_divider, container, false);
                        container.addView(lineView);
                    }

                    container.addView(element);
                }

            }
        }
    }
}
