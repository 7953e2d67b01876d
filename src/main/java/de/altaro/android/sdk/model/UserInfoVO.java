/*
 * Plain holder for user info parsed from JSON under the same four keys as UserInfoModel; it has no
 * serializer and no validation, and UserInfoModel.createFrom(UserInfoVO) copies it into the model.
 */
package de.altaro.android.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoVO
{
    public static final String FIRST_NAME_KEY = "firstname";
    public static final String LAST_NAME_KEY = "lastname";
    public static final String EMAIL_KEY = "email";
    public static final String SEX_KEY = "sex";

    public String firstname;
    public String lastname;
    public String email;
    public String sex;

    public static UserInfoVO createFrom(JSONObject json) throws JSONException
    {
        return new UserInfoVO().updateFrom(json);
    }

    private UserInfoVO updateFrom(JSONObject json) throws JSONException
    {
        // Absent keys leave the matching field null.
        if (json.has(FIRST_NAME_KEY))
        {
            this.firstname = json.getString(FIRST_NAME_KEY);
        }
        if (json.has(LAST_NAME_KEY))
        {
            this.lastname = json.getString(LAST_NAME_KEY);
        }
        if (json.has(EMAIL_KEY))
        {
            this.email = json.getString(EMAIL_KEY);
        }
        if (json.has(SEX_KEY))
        {
            this.sex = json.getString(SEX_KEY);
        }
        return this;
    }

    @Override
    public String toString()
    {
        return "UserInfoVO{" +
                "firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", email='" + email + '\'' +
                ", sex='" + sex + '\'' +
                '}';
    }
}
