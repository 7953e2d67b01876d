/*
 * Gson model of a per-user custom data record: the record and parent ids; like, comment and
 * message counts; travel distance and time; the owning user id; an update time; and Integer arrays
 * of favorite user ids and enabled notifications. Plain getters and setters expose each field.
 * getValueByKey picks one of the three counts by a QuickbloxManager.DataKey, so code holding a key
 * can read the matching count through one call.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

import de.caldetix.lokin.managers.QuickbloxManager;

public class WUserData {

    @SerializedName("_id")
    private String mId;

    @SerializedName("lok_like_count")
    private int mLikeCount;

    @SerializedName("_parent_id")
    private String mParentId;

    @SerializedName("lok_comment_count")
    private int mCommentCount;

    @SerializedName("lok_message_count")
    private int mMessageCount;

    @SerializedName("lok_travel_distance")
    private int mTravelDistance;

    @SerializedName("lok_travel_time")
    private int mTravelTime;

    /**
     * Boxed Integer, so it is null when lok_user_id is absent, whereas the int counts read 0 in
     * that case.
     */
    @SerializedName("lok_user_id")
    private Integer mUserId;

    @SerializedName("updated_at")
    private long mUpdatedAt;

    /**
     * Both arrays stay null when their keys are absent, and the getters return the arrays
     * themselves, so writes into them change this object.
     */
    @SerializedName("lok_favorite_user_ids")
    private Integer[] mFavoriteUserIds;

    @SerializedName("lok_enabled_notifications")
    private Integer[] mEnabledNotifications;



    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int commentCount) {
        this.mCommentCount = commentCount;
    }

    public Integer[] getEnabledNotifications() {
        return mEnabledNotifications;
    }

    public void setEnabledNotifications(Integer[] enabledNotifications) {
        mEnabledNotifications = enabledNotifications;
    }

    public Integer[] getFavoriteUserIds() {
        return mFavoriteUserIds;
    }

    public void setFavoriteUserIds(Integer[] favoriteUserIds) {
        mFavoriteUserIds = favoriteUserIds;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likeCount) {
        this.mLikeCount = likeCount;
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    public void setMessageCount(int messageCount) {
        this.mMessageCount = messageCount;
    }

    public int getTravelDistance() {
        return mTravelDistance;
    }

    public void setTravelDistance(int travelDistance) {
        this.mTravelDistance = travelDistance;
    }

    public int getTravelTime() {
        return mTravelTime;
    }

    public void setTravelTime(int travelTime) {
        this.mTravelTime = travelTime;
    }

    public Integer getUserId() {
        return mUserId;
    }

    public void setUserId(Integer userId) {
        this.mUserId = userId;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.mUpdatedAt = updatedAt;
    }


    /**
     * Returns the like, comment or message count for the three RANKING_ keys; any other key leaves
     * the -1 sentinel. For example, a record with lok_comment_count 7 and the key
     * RANKING_COMMENT_COUNT returns 7. A null key throws NullPointerException at the switch.
     */
    public int getValueByKey(QuickbloxManager.DataKey key) {
        // -1 differs from the 0 that a missing count parses to, so a caller can tell an unmatched
        // key from an empty count.
        int value = -1;

        switch (key) {
            case RANKING_LIKE_COUNT:
                value = getLikeCount();
                break;
            case RANKING_COMMENT_COUNT:
                value = getCommentCount();
                break;
            case RANKING_MESSAGE_COUNT:
                value = getMessageCount();
                break;
        }

        return value;
    }
}
