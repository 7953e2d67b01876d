/*
 * Serializable profile of one account: identity, display data, tags, a token with an expiry value
 * and the last boarded train, plus two timestamps. The login is final and fixed at construction;
 * every other field has a setter. Freshness is judged from a creation-time stamp, and the shadow
 * check reads the tags, which must be set first.
 */
package de.caldetix.lokin.models;

import com.quickblox.core.helper.StringifyArrayList;

import java.io.Serializable;
import java.util.Date;

public class User implements Serializable {
    private int mId;


    private String mName;
    private String mStatus;
    private String mAvatarUrl;
    private String mEMail;
    private String mCustomObjID;
    private StringifyArrayList<String> mTags;
    private Date mLastUpdated;
    private long mLastUpdateCheck;
    /**
     * Final, so a User keeps its login for life; getLogin turns a null value into an empty string.
     */
    private final String mLogin;
    private String mQBToken;
    private long mTokenExp;
    private long mTimeInTrain;
    private String mLastBoardedTrain;



    public User(int id, String name, String status, String avatarUrl, String email, String login) {
        mId = id;
        mName = name;
        mStatus = status;
        mAvatarUrl = avatarUrl;
        mEMail = email;
        mLastUpdated = new Date();
        // Set only here, so isFresh measures age since construction; setLastUpdated does not reset
        // it.
        mLastUpdateCheck = System.currentTimeMillis();
        mLogin = login;
    }

    public User(int id, String login) {
        // Short form used when only id and login are known: name, status and e-mail become empty
        // strings and the avatar URL null.
        this(id, "", "", null, "", login);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        mAvatarUrl = avatarUrl;
    }

    public String getEMail() {
        return mEMail;
    }

    public void setEMail(String EMail) {
        mEMail = EMail;
    }

    public String getCustomObjID() {
        return mCustomObjID;
    }

    public void setCustomObjID(String customObjID) {
        mCustomObjID = customObjID;
    }

    public void setTags(StringifyArrayList<String> tags) {
        mTags = tags;
    }

    public StringifyArrayList<String> getTags() {
        return mTags;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public boolean isFresh() {
        // True for under one minute after construction: a User built at time t is fresh at t +
        // 59999 ms and stale from t + 60000 ms on.
        return (System.currentTimeMillis() - mLastUpdateCheck) < 60 * 1000;
    }


    public boolean isShadow() {
        // mTags stays null until setTags is called, so this needs tags set first; matching is
        // exact and case-sensitive on "shadow".
        return mTags.contains("shadow");
    }

    public String getLogin() {
        return mLogin == null ? "" : mLogin;
    }

    public String getQBToken() {
        return mQBToken;
    }

    public void setQBToken(String QBToken) {
        mQBToken = QBToken;
    }

    public long getTokenExp() {
        return mTokenExp;
    }

    public void setTokenExp(long tokenExp) {
        mTokenExp = tokenExp;
    }

    public long getTimeInTrain() {
        return mTimeInTrain;
    }

    public void setTimeInTrain(long timeInTrain) {
        mTimeInTrain = timeInTrain;
    }

    public String getLastBoardedTrain() {
        return mLastBoardedTrain;
    }

    public void setLastBoardedTrain(String lastBoardedTrain) {
        mLastBoardedTrain = lastBoardedTrain;
    }
}
