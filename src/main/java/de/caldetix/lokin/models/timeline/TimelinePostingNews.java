/*
 * Posting that teases news for a given time, with its text from R.string.timeline_news_teaser and
 * a blue accent.
 */
package de.caldetix.lokin.models.timeline;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;
import de.caldetix.lokin.helpers.DateHelper;

import java.util.Date;

public class TimelinePostingNews extends TimelinePosting {
    public TimelinePostingNews(Date time) {
        // The title is built by formatting the timeline_news_teaser_title pattern with the time
        // rendered by DateHelper using pattern "H".
        super(time, String.format(MainActivity.getInstance().getString(R.string.timeline_news_teaser_title), DateHelper.formatTime(time, "H")), MainActivity.getInstance().getString(R.string.timeline_news_teaser), MainActivity.getInstance().getResources().getColor(R.color.blue));
    }

    public String getAvatarUrl() {
        return "drawable://2131165477";
    }

    /**
     * Rebuilds the title string from the current getTime(), so it follows later setTime calls,
     * while the stored mTitle keeps the value set at construction.
     */
    public String getShortTitle() {
        return String.format(MainActivity.getInstance().getString(R.string.timeline_news_teaser_title), DateHelper.formatTime(getTime(), "H"));
    }
}
