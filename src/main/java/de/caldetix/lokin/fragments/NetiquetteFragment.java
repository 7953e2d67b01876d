/*
 * Displays the netiquette text. The view is inflated from a shared info layout, and then the
 * cached netiquette JSON is deserialized and the screen view is reported to tracking. The HTML
 * text of each item becomes one TextView, appended to the layout's container in list order.
 */
package de.caldetix.lokin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.R;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.netiquette.Items;
import de.caldetix.lokin.models.netiquette.NetiquetteResult;

import java.lang.reflect.Type;

public class NetiquetteFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generic_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.container);

        // The anonymous TypeToken subclass captures the full type, so the JSON loader can build a
        // NetiquetteResult rather than a generic structure.
        final Type type = new TypeToken<NetiquetteResult>() {
        }.getType();
        NetiquetteResult imprintResult = (NetiquetteResult) FileHelper.loadJsonFromCache("netiquette.json", mActivity, type);


        TrackingManager.trackScreen(mActivity, "Netiquette");
        LayoutInflater inflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (Items i : imprintResult.getNetiquette().getItemList()) {
            // Inflated with attachToRoot set to false, so the returned view is the TextView
            // itself; it is attached explicitly below.
            TextView text = (TextView) inflater.inflate(R.layout.imprint_text, container, false);
            text.setText(Html.fromHtml(i.getText()));
            // Html.fromHtml turns the item's markup into styled text, and LinkMovementMethod makes
            // any links in it respond to taps.
            text.setMovementMethod(LinkMovementMethod
                    .getInstance());
            container.addView(text);
        }

    }

}
