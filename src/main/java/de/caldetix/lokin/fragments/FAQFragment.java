/*
 * Shows the cached FAQ. Once the view exists, it wires the action bar's user button and tracks the
 * screen. It then loads faq.json from the cache through FileHelper as FAQItems and gives their
 * items to a FAQAdapter on the list.
 */
package de.caldetix.lokin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.R;
import de.caldetix.lokin.adapters.FAQAdapter;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.helpers.NavigationHelper;
import de.caldetix.lokin.managers.TrackingManager;
import de.caldetix.lokin.models.faq.FAQItems;

import java.lang.reflect.Type;

/**
 * Shows the questions of the cached faq.json as an accordion list ({@link FAQAdapter}).
 */
public class FAQFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_faq, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // BaseFragment leaves the user button as the previous screen set it, so this screen sets
        // its click listener itself.
        NavigationHelper.getInstance().setUserActivityOnClickListener(mActivity);
        TrackingManager.trackScreen(mActivity, "FAQ");

        // The anonymous TypeToken subclass yields the Type that loadJsonFromCache needs to map the
        // JSON onto FAQItems.
        Type type = new TypeToken<FAQItems>() {
        }.getType();
        FAQItems faqItems = (FAQItems) FileHelper.loadJsonFromCache("faq.json", mActivity, type);

        ListView list = (ListView) view.findViewById(R.id.faq_list);
        list.setAdapter(new FAQAdapter(mActivity, faqItems.getItems()));
    }
}
