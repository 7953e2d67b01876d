/*
 * Posting written by a user. It carries message and dialog ids, the author's id, an optional image
 * url and id, like state and count, a topic, and whether it came from a lounge. The title is empty
 * and the accent is the default cyan that TimelinePosting reads from MainActivity.
 */
package de.caldetix.lokin.models.timeline;

import java.io.Serializable;
import java.util.Date;

public class TimelinePostingUser extends TimelinePosting implements Serializable {
    private int mUserId;
    private String mImageUrl;
    private String mImageId;

    private int mLikeCount;
    private boolean mLiked;

    private String mMessageId;
    private String mDialogId;

    private String mTopic;

    private boolean mFromLounge;

    /**
     * Image url and image id start as null and are filled in later through their setters. The like
     * count starts at 0 and liked starts at false.
     */
    public TimelinePostingUser(Date time, String text, String messageId, String dialogId, int userId, String topic, boolean fromLounge) {
        super(time, "", text);
        mMessageId = messageId;
        mDialogId = dialogId;
        mUserId = userId;
        mImageUrl = null;
        mImageId = null;
        mTopic = topic;
        mFromLounge = fromLounge;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getImageId() {
        return mImageId;
    }

    public void setImageId(String imageId) {
        mImageId = imageId;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likeCount) {
        mLikeCount = likeCount;
    }

    public boolean isLiked() {
        return mLiked;
    }

    public void setLiked(boolean liked) {
        mLiked = liked;
    }

    /**
     * Adds a delta instead of replacing the count: 3 with an argument of -1 becomes 2. isLiked is
     * not touched here, so setLiked has to be called separately to keep the flag in step.
     */
    public void changeLikeCount(int likeCount) {
        mLikeCount += likeCount;
    }

    public String getTopic() {
        return mTopic;
    }

    public void setTopic(String topic) {
        mTopic = topic;
    }

    public boolean isFromLounge() {
        return mFromLounge;
    }

    public void setFromLounge(boolean fromLounge) {
        mFromLounge = fromLounge;
    }


    public String getDialogId() {
        return mDialogId;
    }

    public void setDialogId(String dialogId) {
        mDialogId = dialogId;
    }
}
