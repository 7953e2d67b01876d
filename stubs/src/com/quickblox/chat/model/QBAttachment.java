package com.quickblox.chat.model;

/**
 * Stand-in for the QuickBlox Android SDK 2.x message attachment (com.quickblox.chat.model.QBAttachment),
 * which is not served here: a type ("image") and the id of the uploaded blob.
 */
public class QBAttachment {

    private final String mType;
    private String mId;

    public QBAttachment(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }
}
