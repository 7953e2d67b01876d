/*
 * Posting titled from R.string.lounge_welcome_title whose body text is the given dialog name, with
 * a cyan accent.
 */
package de.caldetix.lokin.models.timeline;

import de.caldetix.lokin.R;
import de.caldetix.lokin.activities.MainActivity;

import java.util.Date;

public class TimelinePostingLoungeWelcome extends TimelinePosting {
    public TimelinePostingLoungeWelcome(Date time, String dialogName) {
        super(time, MainActivity.getInstance().getString(R.string.lounge_welcome_title), dialogName, MainActivity.getInstance().getResources().getColor(R.color.cyan));
    }

    /**
     * Returns the same fixed drawable string as TimelinePostingWelcome.
     */
    public String getAvatarUrl() {
        return "drawable://2131165467";
    }
}
