/*
 * Posting carrying a list of user ids, titled from R.string.timeline_favorites_title, with empty
 * text and a cyan accent.
 */
package de.caldetix.lokin.models.timeline;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;

import java.util.ArrayList;
import java.util.Date;

public class TimelinePostingFavorites extends TimelinePosting {
    private ArrayList<Integer> mUserIds;

    public TimelinePostingFavorites(Date time, ArrayList<Integer> userIds) {
        super(time, MainActivity.getInstance().getString(R.string.timeline_favorites_title), "", MainActivity.getInstance().getResources().getColor(R.color.cyan));
        mUserIds = userIds;
    }

    /**
     * Returns the same fixed drawable string as TimelinePostingWelcome and
     * TimelinePostingLoungeWelcome.
     */
    public String getAvatarUrl() {
        return "drawable://2131165467";
    }

    public ArrayList<Integer> getUserIds() {
        return mUserIds;
    }
}
