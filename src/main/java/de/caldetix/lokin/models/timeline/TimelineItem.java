/*
 * Base of every timeline entry: a Type tag naming the kind of entry and the time it is placed at.
 * Each subclass fixes its Type in its constructor; for example, TimelinePosting passes POSTING and
 * TimelineStation passes STATION.
 */
package de.caldetix.lokin.models.timeline;

import java.util.Date;

public class TimelineItem {
    private Type mType;
    private Date mTime;

    public TimelineItem(Type type, Date time) {
        mType = type;
        mTime = time;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public Date getTime() {
        return mTime;
    }

    public void setTime(Date time) {
        mTime = time;
    }

    public enum Type {
        START,
        POSITION,
        STATION,
        POSTING,
        FAVORITE_ONLINE,
        ADVERTISEMENT,
        CHANGE_TRAIN,
        RELOAD,
        ENDING
    }
}
