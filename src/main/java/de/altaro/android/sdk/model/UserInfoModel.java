/*
 * Holds a user's name, email and sex, built either from a parsed UserInfoVO or directly from JSON,
 * and written back by toJson under the same four keys. As a Validable it can be checked with
 * isValid, which looks at first name, last name and email but not sex.
 */
package de.altaro.android.sdk.model;

import de.altaro.android.util.Validable;
import de.altaro.android.util.ValidatorUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoModel implements Validable
{
    public static final String FIRST_NAME_KEY = "firstname";
    public static final String LAST_NAME_KEY = "lastname";
    public static final String EMAIL_KEY = "email";
    public static final String SEX_KEY = "sex";

    public String firstName;
    public String lastName;
    public String email;
    public String sex;

    public static UserInfoModel createFrom(UserInfoVO userInfo)
    {
        return new UserInfoModel().updateFrom(userInfo);
    }

    public static UserInfoModel createFrom(JSONObject json) throws JSONException
    {
        return new UserInfoModel().updateFrom(json);
    }

    private UserInfoModel updateFrom(UserInfoVO userInfo)
    {
        // Copies field by field from the VO's lower-case names; a null field in the VO stays null
        // here.
        this.firstName = userInfo.firstname;
        this.lastName = userInfo.lastname;
        this.email = userInfo.email;
        this.sex = userInfo.sex;
        return this;
    }

    private UserInfoModel updateFrom(JSONObject json) throws JSONException
    {
        // Each key is optional; a missing one leaves its field null.
        if (json.has(FIRST_NAME_KEY))
        {
            this.firstName = json.getString(FIRST_NAME_KEY);
        }
        if (json.has(LAST_NAME_KEY))
        {
            this.lastName = json.getString(LAST_NAME_KEY);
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

    public JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();
        // org.json's put with a null value removes the key, so unset fields are omitted and read
        // back as null by createFrom(JSONObject).
        result.put(FIRST_NAME_KEY, firstName);
        result.put(LAST_NAME_KEY, lastName);
        result.put(EMAIL_KEY, email);
        result.put(SEX_KEY, sex);

        return result;
    }

    @Override
    public String toString()
    {
        return "UserInfoModel{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", sex='" + sex + '\'' +
                '}';
    }

    @Override
    public boolean isValid()
    {
        return !ValidatorUtils.containEmptyString(firstName, lastName, email);
    }
}
