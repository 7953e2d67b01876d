/*
 * Gson mapping for a user record: numeric id, full name, email, login, phone, tags, external id
 * and website, plus custom_data and blob_id. Every field has a matching getter and setter with no
 * validation. The last three fields are protected, so subclasses and classes in this package can
 * reach them directly.
 */
package de.caldetix.lokin.models.wrapper;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper object for quickblox user
 */
public class WUser {

    /**
     * A primitive int, so a response without "id" yields 0.
     */
    @SerializedName("id")
    private int mId;

    @SerializedName("full_name")
    private String mName;

    @SerializedName("email")
    private String mEMail;

    @SerializedName("login")
    private String mLogin;

    /**
     * getStatus and setStatus read and write the raw custom_data string; no parsing happens here.
     */
    @SerializedName("custom_data")
    private String mStatus;

    /**
     * Boxed Integer: a user without blob_id keeps null here, while a missing id reads as 0.
     */
    @SerializedName("blob_id")
    private Integer mAvatarId;

    @SerializedName("phone")
    private String mPhone;

    @SerializedName("user_tags")
    protected String tags;

    @SerializedName("external_user_id")
    protected String mExternalId;

    /**
     * The JSON key website is mapped onto this field and its getWebside/setWebside pair.
     */
    @SerializedName("website")
    protected String mWebside;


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

    public String getEMail() {
        return mEMail;
    }

    public void setEMail(String EMail) {
        mEMail = EMail;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public Integer getAvatarId() {
        return mAvatarId;
    }

    public void setAvatarId(Integer mAvatarId) {
        this.mAvatarId = mAvatarId;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String externalId) {
        this.mExternalId = externalId;
    }

    public String getWebside() {
        return mWebside;
    }

    public void setWebside(String webside) {
        this.mWebside = webside;
    }
}
