/*
 * One activity entry such as a like, comment, private message, foreign comment or train entry,
 * carrying its key, time, sending user, teaser text, parent and dialog id. Events order by time,
 * so sorting a list of them puts the earliest first.
 */
package de.caldetix.lokin.models.activity;

import android.support.annotation.NonNull;

import de.caldetix.lokin.models.User;

import java.util.Date;

public class Event implements Comparable<Event> {
    protected Date mTime;
    protected User fromUser;
    protected String mParent;
    protected String mKey;
    /**
     * Package-private rather than protected, so outside subclasses cannot read it directly; only
     * classes in this package can.
     */
    String mPostTeaser;
    EventType mType;
    private String mDialogId;

    public Event(String key, Date time, User fromUser, String postTeaser, String parent, EventType type, String dialogId) {
        mKey = key;
        mTime = time;
        this.fromUser = fromUser;
        this.mParent = parent;
        mPostTeaser = postTeaser;
        mType = type;
        mDialogId = dialogId;
    }

    public Date getTime() {
        return mTime;
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setTime(Date time) {
        this.mTime = time;
    }

    @Override
    public int compareTo(@NonNull Event another) {
        return mTime.compareTo(another.getTime());
    }

    public String getParent() {
        return mParent;
    }

    public EventType getType() {
        return mType;
    }

    public void setType(EventType type) {
        mType = type;
    }

    public String getPostTeaser() {
        return mPostTeaser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    public String getKey() {
        return mKey;
    }

    public String getDialogId() {
        return mDialogId;
    }

    public enum EventType {
        LIKE,
        COMMENT,
        PRIVATE_MSG,
        FOREIGN_COMMENT,
        ENTER_TRAIN
    }
}
