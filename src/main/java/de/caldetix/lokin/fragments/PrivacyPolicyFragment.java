/*
 * Renders the privacy policy from cached JSON. "privacy.json" is read through FileHelper into a
 * PrivacyResult, and one inflated TextView per item is added to the container, in list order, with
 * its HTML rendered and links made tappable.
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
import de.caldetix.lokin.models.privacy.Items;
import de.caldetix.lokin.models.privacy.PrivacyResult;

import java.lang.reflect.Type;

public class PrivacyPolicyFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_privacy_policy, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);

		LinearLayout container = (LinearLayout) view.findViewById(R.id.privacy_container);

		TrackingManager.trackScreen(mActivity, "DATENSCHUTZ");
		// TypeToken captures the target type so FileHelper can deserialize into PrivacyResult.
		Type type = new TypeToken<PrivacyResult>(){}.getType();
		PrivacyResult imprintResult = (PrivacyResult) FileHelper.loadJsonFromCache("privacy.json", mActivity, type);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (Items i : imprintResult.getPrivacy().getItemList()) {
			TextView text = (TextView) inflater.inflate(R.layout.imprint_text, container, false);
			text.setText(Html.fromHtml(i.getText()));
			// Without the movement method, links produced by Html.fromHtml would display but not
			// respond to taps.
			text.setMovementMethod(LinkMovementMethod.getInstance());
			container.addView(text);
		}

	}
}
