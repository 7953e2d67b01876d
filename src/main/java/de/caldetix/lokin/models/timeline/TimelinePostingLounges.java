/*
 * Posting that lists lounges, with its title and text taken from string resources and a dark blue
 * accent. The constructor also loads the lounges from the cached lounges.json into mLounges.
 */
package de.caldetix.lokin.models.timeline;

import com.google.gson.reflect.TypeToken;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.FileHelper;
import de.caldetix.lokin.models.lounge.Lounge;
import de.caldetix.lokin.models.lounge.LoungeResult;

import java.util.ArrayList;
import java.util.Date;

public class TimelinePostingLounges extends TimelinePosting {
    private ArrayList<Lounge> mLounges;

    public TimelinePostingLounges(Date time) {
        super(time, MainActivity.getInstance().getString(R.string.timeline_lounges_title), MainActivity.getInstance().getString(R.string.timeline_lounges_text), MainActivity.getInstance().getResources().getColor(R.color.dark_blue));

        // The anonymous TypeToken subclass captures LoungeResult as a reflective Type, which
        // FileHelper uses to parse the cache file.
        java.lang.reflect.Type dataType = new TypeToken<LoungeResult>() {
        }.getType();

        LoungeResult lounges = FileHelper.loadJsonFromCache("lounges.json", MainActivity.getInstance(), dataType);
        // Copies the parsed item list into a new ArrayList. The cache must already hold
        // lounges.json with an item list, because a null result or a null list throws at this
        // point.
        mLounges = new ArrayList<>(lounges.getItemList());
    }

    public String getAvatarUrl() {
        return "drawable://2131165282";
    }

    public ArrayList<Lounge> getLounges() {
        return mLounges;
    }
}
