package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

/**
 * A chat backend session: the token every other call sends as QB-Token, and the user it belongs to
 * (0 for an application session).
 */
public class WSession {
    @SerializedName("token")
    private String mToken;

    @SerializedName("user_id")
    private int mUserId;

    public String getToken() {
        return mToken;
    }

    public int getUserId() {
        return mUserId;
    }
}
