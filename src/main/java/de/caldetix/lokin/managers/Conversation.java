/*
 * Collects the private chat messages of one dialog in a SparseArray keyed by the hash code of each
 * message id. A message whose id hashes to an existing key replaces that entry, and size and
 * valueAt see the messages in ascending key order, not in insertion order.
 */
package de.caldetix.lokin.managers;

import android.util.SparseArray;

import de.caldetix.lokin.models.PrivateChatMessage;

public class Conversation{
    private int mPartnerID;
    private String mDialogId;
    private SparseArray<PrivateChatMessage> mMessages;

    public Conversation (int partnerId, String dialogID) {
        mPartnerID = partnerId;
        mDialogId = dialogID;
        mMessages = new SparseArray<>();
    }

    public void put(PrivateChatMessage msg) {
        mMessages.put(msg.getId().hashCode(), msg);
    }

    public int size() {
        return mMessages.size();
    }

    public PrivateChatMessage valueAt(int index) {
        return mMessages.valueAt(index);
    }

    public String getDialogId() {
        return mDialogId;
    }

    public void setDialogId(String mDialogId) {
        this.mDialogId = mDialogId;
    }
}
