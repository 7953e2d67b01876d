/*
 * Gson model for a user list shaped {"items":[{"user":{...}}]}: each item unwraps through
 * WUserResult to a WUser, and the list is null if "items" is absent.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WUsersResult {

    @SerializedName("items")
    private List<WUserResult> mUsers;


    public List<WUserResult> getUsers() {
        return mUsers;
    }

    public void setUsers(List<WUserResult> users) {
        mUsers = users;
    }
}
