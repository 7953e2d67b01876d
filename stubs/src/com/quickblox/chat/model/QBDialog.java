/*
 * Holds a dialog's fields, but this stub has no getters for room JID, type, last message or its
 * date, unlike the SDK's QBDialog, which has them.
 */
package com.quickblox.chat.model;

import java.util.ArrayList;

/**
 * Stand-in for the QuickBlox Android SDK 2.x chat dialog (com.quickblox.chat.model.QBDialog), which
 * is not served here. It holds what QuickbloxWrapper copies from the REST answer.
 */
public class QBDialog {

    private final String mDialogId;
    private String mRoomJid;
    private QBDialogType mType;
    private ArrayList<Integer> mOccupantsIds;
    private Integer mUnreadMessageCount;
    private String mLastMessage;
    private long mLastMessageDateSent;

    public QBDialog(String dialogId) {
        mDialogId = dialogId;
    }

    public String getDialogId() {
        return mDialogId;
    }

    public void setRoomJid(String roomJid) {
        mRoomJid = roomJid;
    }

    public void setType(QBDialogType type) {
        mType = type;
    }

    public ArrayList<Integer> getOccupants() {
        return mOccupantsIds;
    }

    public void setOccupantsIds(ArrayList<Integer> occupantsIds) {
        mOccupantsIds = occupantsIds;
    }

    public Integer getUnreadMessageCount() {
        return mUnreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        mUnreadMessageCount = unreadMessageCount;
    }

    public void setLastMessage(String lastMessage) {
        mLastMessage = lastMessage;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        mLastMessageDateSent = lastMessageDateSent;
    }
}
