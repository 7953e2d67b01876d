package de.caldetix.lokin.models.timeline;

import java.util.Date;

/**
 * Timeline entry telling that a favorite user came online.
 */
public class TimelineFavoriteOnline extends TimelineItem {
    private int mUserId;

    public TimelineFavoriteOnline(Date time, int userId) {
        super(Type.FAVORITE_ONLINE, time);
        mUserId = userId;
    }

    public int getUserId() {
        return mUserId;
    }
}
