package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

/**
 * Attachment of a chat message: its type (e.g. "image") and the id of its blob.
 */
public class WAttachment {

    @SerializedName("type")
    private String mType;

    @SerializedName("id")
    private String mId;

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }
}
