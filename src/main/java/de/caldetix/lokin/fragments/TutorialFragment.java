/*
 * Renders one tutorial page. The index passed through the arguments picks the image, headline,
 * kicker and body text from four parallel resource arrays. The page at index 3 also shows a button
 * that records in preferences that the tutorial was seen and asks the hosting SplashActivity to
 * start the main screen.
 */
package de.caldetix.lokin.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.SplashActivity;

/**
 * Tutorialfragment containing a single tutorial page.
 */
public class TutorialFragment extends Fragment {

    private static final String PAGE_POS = "pos";
    /**
     * Set in onAttach. The go button calls directStartMain on it, so a host that is not a
     * SplashActivity fails with a ClassCastException at attach time.
     */
    private SplashActivity mActivity;

    public static TutorialFragment newInstance(int pos) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_POS, pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = (SplashActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tutorial_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView img = (ImageView) view.findViewById(R.id.activity_tutorial_img);
        TypedArray imgs = getResources().obtainTypedArray(R.array.tutorial_images);
        // One index addresses all four arrays, so they must stay in the same order and each hold
        // an entry for every page index used.
        img.setImageResource(imgs.getResourceId(getArguments().getInt(PAGE_POS), -1));


        TextView headline = (TextView) view.findViewById(R.id.activity_tutorial_headline);
        TextView subheadline = (TextView) view.findViewById(R.id.activity_tutorial_kicker);
        TextView text = (TextView) view.findViewById(R.id.activity_tutorial_text);

        TypedArray heads = getResources().obtainTypedArray(R.array.tutorial_headlines);
        TypedArray subheads = getResources().obtainTypedArray(R.array.tutorial_subheadlines);
        TypedArray texts = getResources().obtainTypedArray(R.array.tutorial_text);

        headline.setText(heads.getText(getArguments().getInt(PAGE_POS)));
        subheadline.setText(subheads.getText(getArguments().getInt(PAGE_POS)));
        text.setText(texts.getText(getArguments().getInt(PAGE_POS)));


        // Only index 3 makes the go button visible; other pages leave it at the visibility the
        // layout gives it.
        if (getArguments().getInt(PAGE_POS)==3) {
            TextView goButton = (TextView) view.findViewById(R.id.activity_tutorial_go_button);
            goButton.setVisibility(View.VISIBLE);
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // start main activity
                    mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("TUT_SHOWN", true).apply();
                    // TUT_SHOWN is written to the package-named preferences before the main screen
                    // is started.
                    mActivity.directStartMain();
                }
            });
        }

        // Each TypedArray must be recycled after use. All four are released once their values have
        // been copied into the views.
        imgs.recycle();
        heads.recycle();
        subheads.recycle();
        texts.recycle();

    }
}
