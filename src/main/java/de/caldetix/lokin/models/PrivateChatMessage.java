package de.caldetix.lokin.models;

import java.util.Date;

/**
 * One message of a private chat. The user id is the author as the chat screen shows it; messages
 * sort by their time, oldest first.
 */
public class PrivateChatMessage implements Comparable<PrivateChatMessage> {

    private String mId;

    private int mUserId;

    private Date mTime;

    private String mMessage;

    public PrivateChatMessage(String id, int userId, Date time, String message) {
        mId = id;
        mUserId = userId;
        mTime = time;
        mMessage = message;
    }

    public String getId() {
        return mId;
    }

    public int getUserId() {
        return mUserId;
    }

    public Date getTime() {
        return mTime;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public int compareTo(PrivateChatMessage another) {
        return mTime.compareTo(another.mTime);
    }
}
