/*
 * Displays the text items from the cached "tac.json" as a vertical list of HTML TextViews whose
 * links can be tapped. onCreateView inflates the empty layout, and onViewCreated fills it: it
 * deserializes the cache into a TacResult, records an "AGB" screen view, then inflates one
 * TextView per item. The items appear in the order of the item list.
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
import de.caldetix.lokin.models.tac.Items;
import de.caldetix.lokin.models.tac.TacResult;

import java.lang.reflect.Type;

public class AgbFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agb, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

        LinearLayout container = (LinearLayout) view.findViewById(R.id.tac_container);

        // The anonymous TypeToken subclass captures TacResult as a reflective Type, which the
        // cache loader needs in order to deserialize into the right class.
        Type type = new TypeToken<TacResult>() {
        }.getType();

        TacResult imprintResult = (TacResult) FileHelper.loadJsonFromCache("tac.json", mActivity, type);

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TrackingManager.trackScreen(mActivity, "AGB");

        for (Items i : imprintResult.getTac().getItemList()) {
            // Inflating with attachToRoot false applies the container's layout params to the view
            // without adding it; addView below then adds it exactly once.
            TextView text = (TextView) inflater.inflate(R.layout.imprint_text, container, false);
            text.setText(Html.fromHtml(i.getText()));
            // LinkMovementMethod lets the anchors produced by Html.fromHtml respond to taps;
            // without it the links are shown but cannot be clicked.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            container.addView(text);
        }
    }
}
