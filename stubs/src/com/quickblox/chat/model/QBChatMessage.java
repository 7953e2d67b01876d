package com.quickblox.chat.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the QuickBlox Android SDK 2.x chat message (com.quickblox.chat.model.QBChatMessage),
 * which is not served here. It only holds the message data; the app sends and loads messages over
 * REST through QuickbloxWrapper.
 */
public class QBChatMessage {

    private String mId;
    private String mDialogId;
    private long mDateSent;
    private String mBody;
    private Integer mRecipientId;
    private ArrayList<QBAttachment> mAttachments = new ArrayList<>();
    private final Map<String, String> mProperties = new HashMap<>();

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getDialogId() {
        return mDialogId;
    }

    public void setDialogId(String dialogId) {
        mDialogId = dialogId;
    }

    /**
     * Seconds since the epoch, as the chat backend sends it.
     */
    public long getDateSent() {
        return mDateSent;
    }

    public void setDateSent(long dateSent) {
        mDateSent = dateSent;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public Integer getRecipientId() {
        return mRecipientId;
    }

    public void setRecipientId(Integer recipientId) {
        mRecipientId = recipientId;
    }

    public Collection<QBAttachment> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(ArrayList<QBAttachment> attachments) {
        mAttachments = attachments;
    }

    public void addAttachment(QBAttachment attachment) {
        mAttachments.add(attachment);
    }

    public String getProperty(String name) {
        return mProperties.get(name);
    }

    public void setProperty(String name, String value) {
        mProperties.put(name, value);
    }

    /**
     * The map itself, not a copy.
     */
    public Map<String, String> getProperties() {
        return mProperties;
    }
}
