/*
 * Gson model of a custom dialog record: its _id, the lok_dialog_name and the lok_boarded_user_ids
 * list of user ids.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WDialogData {

    @SerializedName("_id")
    private String mId;

    /**
     * Null when the key is absent, so check before iterating; the getter hands back this same
     * list.
     */
    @SerializedName("lok_boarded_user_ids")
    private ArrayList<Integer> mBoardedUsers;

    @SerializedName("lok_dialog_name")
    private String mDialogName;


    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public ArrayList<Integer> getBoardedUsers() {
        return mBoardedUsers;
    }

    public void setBoardedUsers(ArrayList<Integer> boardedUsers) {
        this.mBoardedUsers = boardedUsers;
    }

    public String getDialogName() {
        return mDialogName;
    }

    public void setDialogName(String dialogName) {
        mDialogName = dialogName;
    }
}
