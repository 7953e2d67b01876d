/*
 * Gson wrapper mapping the "user" key to a WUser; it is the element type of the list in
 * WUsersResult.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

public class WUserResult {

    @SerializedName("user")
    private WUser mUser;


    public WUser getUser() {
        return mUser;
    }

    public void setUser(WUser user) {
        this.mUser = user;
    }
}
