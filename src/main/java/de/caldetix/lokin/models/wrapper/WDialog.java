/*
 * Gson model of a chat dialog: its _id, xmpp_room_jid, last message text and its send time, the
 * unread count and the occupant ids. Missing numeric keys become 0, and missing strings or the
 * list become null.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WDialog {

    @SerializedName("_id")
    private String mId;

    @SerializedName("xmpp_room_jid")
    private String mJid;

    @SerializedName("last_message")
    private String mLastMsg;

    /**
     * A value of 0 cannot tell a dialog with no unread messages apart from a response lacking the
     * key.
     */
    @SerializedName("unread_messages_count")
    private int mUnreadMsgCount;

    @SerializedName("last_message_date_sent")
    private long mLastMsgDateSent;

    /**
     * Occupant ids are boxed Integers; getOccupantsIds returns this same list rather than a copy,
     * so edits through it change the dialog.
     */
    @SerializedName("occupants_ids")
    private ArrayList<Integer> occupantsIds;



    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        mJid = jid;
    }

    public String getLastMsg() {
        return mLastMsg;
    }

    public void setLastMsg(String lastMsg) {
        mLastMsg = lastMsg;
    }

    public int getUnreadMsgCount() {
        return mUnreadMsgCount;
    }

    public void setUnreadMsgCount(int unreadMsgCount) {
        mUnreadMsgCount = unreadMsgCount;
    }

    public long getLastMsgDateSent() {
        return mLastMsgDateSent;
    }

    public void setLastMsgDateSent(long lastMsgDateSent) {
        mLastMsgDateSent = lastMsgDateSent;
    }


    public ArrayList<Integer> getOccupantsIds() {
        return occupantsIds;
    }

    public void setOccupantsIds(ArrayList<Integer> occupantsIds) {
        this.occupantsIds = occupantsIds;
    }
}
