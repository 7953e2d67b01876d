/*
 * Plain data holder for a comment on a timeline message or a news item. It keeps the author's user
 * id, the text, the time, the ids of the parent message and parent news, and its own message id.
 * Neither constructor sets the message id, so it stays null until setMessageId is called.
 */
package de.caldetix.lokin.models.timeline;

import java.util.Date;

public class Comment {
    private int mUserId;
    private String mText;
    private Date mTime;
    private String mParentMessage;
    private String mParentNews;
    private String mMessageId;

    /**
     * Stores every argument as given, including the Date reference itself rather than a copy.
     */
    public Comment(int userId, String text, Date time, String parentMessage, String parentNews) {
        mUserId = userId;
        mText = text;
        mTime = time;
        mParentMessage = parentMessage;
        mParentNews = parentNews;
    }

    /**
     * Delegates to the full constructor with -1 as the user id and null for the text, time and
     * both parent references.
     */
    public Comment () {
        this(-1, null, null, null, null);
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public Date getTime() {
        return mTime;
    }

    public void setTime(Date time) {
        mTime = time;
    }

    public String getParentMessage() {
        return mParentMessage;
    }

    public void setParentMessage(String parentMessage) {
        mParentMessage = parentMessage;
    }

    public String getParentNews() {
        return mParentNews;
    }

    public void setParentNews(String parentNews) {
        mParentNews = parentNews;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }
}
