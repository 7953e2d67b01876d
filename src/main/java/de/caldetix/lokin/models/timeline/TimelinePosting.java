/*
 * Timeline entry of Type POSTING with a title, a text and an accent color. The welcome, news,
 * lounge, favorites and user postings extend it, and some of them override getAvatarUrl.
 */
package de.caldetix.lokin.models.timeline;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;

import java.util.Date;

public class TimelinePosting extends TimelineItem {
    private int mAccentColor;
    private String mText;
    private String mTitle;

    public TimelinePosting(Date time, String title, String text, int accentColor) {
        super(Type.POSTING, time);
        mTitle = title;
        mText = text;
        mAccentColor = accentColor;
    }

    /**
     * Without an explicit color, the accent comes from R.color.cyan through
     * MainActivity.getInstance(). MainActivity's instance must therefore already exist when this
     * runs.
     */
    public TimelinePosting(Date time, String title, String text) {
        super(Type.POSTING, time);
        mTitle = title;
        mText = text;
        mAccentColor = MainActivity.getInstance().getResources().getColor(R.color.cyan);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public int getAccentColor() {
        return mAccentColor;
    }

    public void setAccentColor(int color) {
        mAccentColor = color;
    }

    public String getAvatarUrl() { return null; }
}
