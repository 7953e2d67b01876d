/*
 * Shows one news article. newInstance copies the article's fields into the argument bundle, and
 * onViewCreated reads them back. The view first shows placeholder text. It then fills in the
 * title, kicker and type line, plus a header image sized to a 16:9 strip of the screen width. The
 * body is replaced with the article HTML after figures and images are removed. The date is turned
 * from a timestamp into a long local date, or left as the raw string if it can't be parsed. A
 * bottom button opens a fixed web page in another app when one can handle it.
 */
package de.caldetix.lokin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.ImageLoadHelper;
import de.caldetix.lokin.models.news.NewsArticle;
import de.caldetix.lokin.webservices.WebserviceFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This Fragment contains a single newsarticle.
 */
public class SingleNewsFragment extends Fragment {

    /**
     * Set in onAttach. onViewCreated needs it for the display metrics, so a host that is not a
     * MainActivity fails with a ClassCastException at attach time.
     */
    private MainActivity mActivity;
    /**
     * Holds a placeholder only until the first onViewCreated. After that it holds the bundle's
     * article text, so a recreated view briefly gets the unstripped HTML before the stripped
     * version below replaces it.
     */
    private String mContentText = "loading...";
    private String mDateText = "loading...";
    private boolean loaded = false;
    private boolean adLoaded = false;

    /**
     * Bundle keys for the article fields; each one holds a single String copied from NewsArticle.
     */
    private static final String KICKER = "KICKER";
    private static final String IMAGE = "IMAGE";
    private static final String TITLE = "TITLE";
    private static final String TEXT = "TEXT";
    private static final String DATE = "DATE";
    private static final String TYPE = "TYPE";


    /**
     * Copies six article fields into the arguments. Arguments are saved and restored with the
     * fragment, so the view can be rebuilt from them alone.
     */
    public static SingleNewsFragment newInstance(NewsArticle article) {
        SingleNewsFragment fragment = new SingleNewsFragment();
        Bundle args = new Bundle();

        args.putString(KICKER, article.getKicker());
        args.putString(IMAGE, article.getTeaserImage());
        args.putString(TITLE, article.getTitle());
        args.putString(TEXT, article.getText());
        args.putString(DATE, article.getDate());
        args.putString(TYPE, article.getType());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = (MainActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.news_content, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // find screen size
        DisplayMetrics metrics = new DisplayMetrics();
        // The screen width in pixels sets both the image view's size and the image size requested
        // from the backend.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        loaded = false;
        adLoaded = false;

        TextView titleView = (TextView) view.findViewById(R.id.news_content_title);
        TextView kickerView = (TextView) view.findViewById(R.id.news_content_kicker);
        TextView dateView = (TextView) view.findViewById(R.id.news_content_datum);
        TextView textView = (TextView) view.findViewById(R.id.news_content_text);
        TextView author = (TextView) view.findViewById(R.id.news_content_author);
        ImageView titleImage = (ImageView) view.findViewById(R.id.news_content_pic);
        LinearLayout insideButton = (LinearLayout) view.findViewById(R.id.news_welt_onilne_button);

        dateView.setText(mDateText);
        textView.setText(Html.fromHtml(mContentText));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // A missing image key gives null, and the image view is then set to GONE so it takes no
        // space.
        String imgURL = getArguments().getString(IMAGE);
        if (imgURL != null) {
            titleImage.setVisibility(View.VISIBLE);
            // Height is 9/16 of the width. On a 1080-pixel-wide screen, 9*1080/16f is 607.5, which
            // the cast truncates to 607.
            titleImage.setLayoutParams(new LinearLayout.LayoutParams(metrics.widthPixels,
                    (int)(9*metrics.widthPixels/16f)));
            // Rewrites the size segment of the URL to the view size, so with the numbers above
            // "-w1-h1/" becomes "-w1080-h607/". URLs without that segment pass through unchanged.
            ImageLoadHelper.loadImage(WebserviceFactory.backendUrl(imgURL.replace(
                    "-w1-h1/",
                    "-w" + metrics.widthPixels + "" +
                            "-h" + (int)(9*metrics.widthPixels/16f) + "/")),
                    titleImage, R.drawable.img_default);
        } else {
            titleImage.setVisibility(View.GONE);
        }

        titleView.setText(getArguments().getString(TITLE));
        kickerView.setText(getArguments().getString(KICKER));
        author.setText(getArguments().getString(TYPE));

        // Any exception in this block, such as a null TEXT making replaceAll throw, is swallowed.
        // The views then keep what was set above.
        try {
            mContentText = getArguments().getString(TEXT);
            mDateText = getArguments().getString(DATE);
            // strip figures and images from the article text
            final String textHTML = mContentText
                    .replaceAll("(?s)<figure[^>]*>(.*?)/figure\\s*>", "")
                    .replaceAll("<img[^>]*>", "");
            // The (?s) flag lets a figure span line breaks, and the lazy group ends at the first
            // closing figure tag, so each figure and its contents is dropped. Any remaining img
            // tags are dropped afterwards.
            textView.setText(Html.fromHtml(textHTML));
            // make links clickable
            textView.setMovementMethod(LinkMovementMethod.getInstance());


            // Input pattern for the article timestamp, read as UTC. The output pattern gives
            // weekday, day, month name and year in the device locale and the default time zone.
            SimpleDateFormat simpleDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS'Z'", Locale.getDefault());
            simpleDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.getDefault());
            try {
                dateView.setText(simpleDateFormat.format(simpleDateTimeFormat.parse(mDateText)));
            } catch (ParseException e) {
                // An unparseable date is shown exactly as it arrived.
                dateView.setText(mDateText);
            }
        } catch (Exception e) {

        }

        insideButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
                // resolveActivity returns null when no installed app can view the URL. In that
                // case nothing is started, which avoids an ActivityNotFoundException.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://inside.bahn.de/"));
                if (i.resolveActivity(view.getContext().getPackageManager()) != null) {
                    startActivity(i);
                }

            }
        });

    }

    public void loadAds() {
        if(!adLoaded) {
        }
    }
}
