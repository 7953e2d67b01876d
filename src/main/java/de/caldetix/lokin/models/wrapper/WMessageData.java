/*
 * Gson model linking a message id under lok_message_id to the user ids listed in
 * lok_liking_user_ids.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WMessageData {

    @SerializedName("lok_message_id")
    private String mMessageId;

    /**
     * The list is null, not empty, when the JSON lacks the key, and the getter returns it by
     * reference.
     */
    @SerializedName("lok_liking_user_ids")
    private ArrayList<Integer> mLikingUserIds;



    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public ArrayList<Integer> getLikingUserIds() {
        return mLikingUserIds;
    }

    public void setLikingUserIds(ArrayList<Integer> likingUserIds) {
        this.mLikingUserIds = likingUserIds;
    }

}
