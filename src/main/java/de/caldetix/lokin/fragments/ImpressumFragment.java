/*
 * Shows the imprint as HTML text blocks read from a cached JSON file. After the view is created,
 * it records the screen view, sets the navigation's user activity listener and loads imprint.json
 * through FileHelper as an ImprintResult. One TextView per item is then inflated into the
 * container.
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
import de.caldetix.lokin.models.imprint.ImprintResult;
import de.caldetix.lokin.models.imprint.Items;

import java.lang.reflect.Type;

public class ImpressumFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_impressum, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TrackingManager.trackScreen(mActivity, "IMPRESSUM");
        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

        final LinearLayout container = (LinearLayout) view.findViewById(R.id.imprint_container);
        // The TypeToken carries the full target type that FileHelper needs to turn the cached JSON
        // into an ImprintResult.
        Type type = new TypeToken<ImprintResult>() {}.getType();
        final ImprintResult imprintResult = (ImprintResult) FileHelper.loadJsonFromCache("imprint.json", mActivity, type);
        TextView text;

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // When loadJsonFromCache returns null, no items are added and the container stays empty.
        if (imprintResult != null) {

            for (Items i : imprintResult.getImprint().getItemList()) {
                // Inflated with attachToRoot false so the layout parameters come from the
                // container, and added explicitly below.
                text = (TextView) inflater.inflate(R.layout.imprint_text, container, false);
                text.setText(Html.fromHtml(i.getText()));
                // The item text is parsed as HTML, and LinkMovementMethod makes its links respond
                // to taps.
                text.setMovementMethod(LinkMovementMethod.getInstance());
                container.addView(text);
            }
        }
    }
}
