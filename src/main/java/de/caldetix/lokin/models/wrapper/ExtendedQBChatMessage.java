/*
 * Extends the QuickBlox QBChatMessage with one extra int sender id, kept beside the inherited
 * fields and 0 until set.
 */
package de.caldetix.lokin.models.wrapper;

import com.quickblox.chat.model.QBChatMessage;

public class ExtendedQBChatMessage extends QBChatMessage {

    private int mExtendedSenderId;


    public int getExtendedSenderId() {
        return mExtendedSenderId;
    }

    public void setExtendedSenderId(int extendedSenderId) {
        this.mExtendedSenderId = extendedSenderId;
    }

}
