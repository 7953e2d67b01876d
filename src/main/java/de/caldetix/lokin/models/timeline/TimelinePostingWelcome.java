/*
 * Welcome posting whose title and text come from string resources, with a cyan accent.
 */
package de.caldetix.lokin.models.timeline;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;

import java.util.Date;

public class TimelinePostingWelcome extends TimelinePosting {
    public TimelinePostingWelcome(Date time) {
        super(time, MainActivity.getInstance().getString(R.string.timeline_welcome_title), MainActivity.getInstance().getString(R.string.timeline_welcome), MainActivity.getInstance().getResources().getColor(R.color.cyan));
    }

    /**
     * Returns the same fixed drawable string as the favorites and lounge-welcome postings.
     */
    public String getAvatarUrl() {
        return "drawable://2131165467";
    }
}
