/*
 * Holds a user's profile fields, but this stub can set the phone and cannot read it back, unlike
 * the SDK's QBUser, which has getPhone.
 */
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

/**
 * Stand-in for the QuickBlox Android SDK 2.x user (com.quickblox.users.model.QBUser), which is not
 * served here. It holds what QuickbloxWrapper copies from the REST answer.
 */
public class QBUser {

    private Integer mId;
    private String mFullName;
    private String mEmail;
    private String mLogin;
    private String mCustomData;
    private Integer mFileId;
    private String mPhone;
    private String mExternalId;
    private String mWebsite;
    private StringifyArrayList<String> mTags;

    public Integer getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public String getCustomData() {
        return mCustomData;
    }

    public void setCustomData(String customData) {
        mCustomData = customData;
    }

    public Integer getFileId() {
        return mFileId;
    }

    public void setFileId(Integer fileId) {
        mFileId = fileId;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String externalId) {
        mExternalId = externalId;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public StringifyArrayList<String> getTags() {
        return mTags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        mTags = tags;
    }
}
