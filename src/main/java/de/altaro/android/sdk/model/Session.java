/*
 * Holds the SDK session as one SessionData object plus a few per-process settings, and persists
 * that data as a single JSON string under the key "data" in a preferences file. restoreSession
 * loads and parses it, saveSession rewrites the file with it, and clearSession wipes both the
 * memory copy and the file. Most setters write straight through to data, but the identity setters
 * drive a state machine: setRemId moves CREATED to REGISTERED_DEVICE, setGrantingTicketId moves on
 * to USER_LOGGED_IN, and setState clears the fields that no longer fit the new state. The udid is
 * write-once, and campaign id, app id and device class are accepted only while CREATED.
 */
package de.altaro.android.sdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.sdk.internal.LogUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static de.altaro.android.sdk.model.SessionState.CREATED;
import static de.altaro.android.sdk.model.SessionState.LOADED_USER_DATA;
import static de.altaro.android.sdk.model.SessionState.REGISTERED_DEVICE;
import static de.altaro.android.sdk.model.SessionState.USER_LOGGED_IN;

public class Session
{
    /**
     * Monitor held while setActiveSession writes activeSession.
     */
    public static final Object static_lock = new Object();
    /**
     * Name of the preferences file used by restore, save and clear; each opens it with mode 0, the
     * private mode.
     */
    public static final String MYPASS_SHARED_PREFERENCES = "MYPASS_SSO";

    /**
     * Everything persisted lives here; the fields below it are not written by saveSession and
     * start from their defaults in each new Session.
     */
    private SessionData data = new SessionData();
    private static Session activeSession;
    /**
     * Set by the first restoreSession on this object, so the restore is logged only once.
     */
    private boolean restored;
    private double screenInches = 6.5;
    private String osType = "android";
    private String osName = "Android";
    private boolean skipSuccess = false;

    public Session()
    {
        LogUtil.log(Level.DEBUG, "create session");
    }

    public static Session restoreSession(Context context)
    {
        return restoreSession(new Session(), context);
    }

    public static Session restoreSession(Session session, Context context)
    {
        LogUtil.log(Level.DEBUG, "restore session params {session: valueNotNull=" + (session != null) + '}');
        SharedPreferences pref = context.getSharedPreferences(MYPASS_SHARED_PREFERENCES, 0);
        // With no stored entry the current data is kept, and the session is still marked restored
        // below.
        if (pref.contains("data"))
        {
            try
            {
                // The stored string must parse to a JSON object; SessionData.createFrom rebuilds
                // it and replaces the current data wholesale.
                session.setData(SessionData.createFrom((JSONObject) new JSONTokener(pref.getString("data", null)).nextValue()));
                // Without a udid the restored identity is discarded: setState(CREATED) clears
                // remId, ticket, acquired products and user info, and stamps both last-updated
                // times with now.
                if (session.getUdid() == null)
                    session.setState(SessionState.CREATED);
            } catch (JSONException e)
            {
                // A parse failure only logs; the session keeps the data it had before the call.
                LogUtil.log(Level.ERROR, "JSONException", e);
            }
        }
        // restored is set even when nothing was loaded or parsing failed, so a second call on the
        // same object skips this log.
        if (!session.isRestored())
        {
            LogUtil.log(Level.INFO, "Sdk session restored: " + session.getData());
            session.setRestored(true);
        }
        return session;
    }

    public static void setActiveSession(Session session)
    {
        synchronized (static_lock)
        {
            LogUtil.log(Level.SENSITIVE, "set active session {remId: " + session.getRemId() + "}");
            activeSession = session;
        }
    }

    public static void saveSession(Session session, Context context)
    {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences(MYPASS_SHARED_PREFERENCES, 0);
        SharedPreferences.Editor edit = pref.edit();
        // clear only stages the wipe in the editor; it takes effect together with the new entry at
        // commit, so on a JSONException the file stays as it was.
        edit.clear();

        try
        {
            String json = session.getData().toJson().toString();
            edit.putString("data", json);
            LogUtil.log(Level.DEBUG, "Save session: " + json);
            edit.commit();
        } catch (JSONException e)
        {
            LogUtil.log(Level.ERROR, "JSONException", e);
        }
    }

    public static void clearSession(Session session, Context context)
    {
        LogUtil.log(Level.DEBUG, "Clear session");

        // With a null context or session nothing happens. Only data is replaced; restored, the
        // screen size and the OS fields keep their values, while the whole preferences file is
        // emptied.
        if (context != null && session != null)
        {
            session.data = new SessionData();
            SharedPreferences pref = context.getApplicationContext().getSharedPreferences(MYPASS_SHARED_PREFERENCES, 0);
            pref.edit().clear().commit();
        }
    }

    public String getRemId()
    {
        return data.getRemId();
    }

    public void setSubscriptionAvailable(boolean subscription)
    {
        data.setSubscriptionAvailable(subscription);
    }

    public boolean isSubscriptionAvailable()
    {
        return data.isSubscriptionAvailable();
    }

    public boolean isShouldProvideGooglePayment()
    {
        return data.isShouldProvideGooglePayment();
    }

    public void setShouldProvideGooglePayment(boolean shouldProvideGooglePayment)
    {
        data.setShouldProvideGooglePayment(shouldProvideGooglePayment);
    }

    public boolean isDisableTracking()
    {
        return data.isDisableTracking();
    }

    public void setDisableTracking(boolean disableTracking)
    {
        data.setDisableTracking(disableTracking);
    }

    public Map<String, String> getLoginParameters()
    {
        return data.getLoginParameters();
    }

    public void setLoginParameters(Map<String, String> userParameters)
    {
        this.data.setLoginParameters(userParameters);
    }

    public Map<String, String> getRegisterParameters()
    {
        return data.getRegisterParameters();
    }

    public void setRegisterParameters(Map<String, String> userParameters)
    {
        this.data.setRegisterParameters(userParameters);
    }

    /**
     * Writes the same map to both register and login parameters, while getUserParameters reads
     * back only the login one.
     */
    @Deprecated
    public void setUserParameters(Map<String, String> userParameters)
    {
        this.data.setRegisterParameters(userParameters);
        this.data.setLoginParameters(userParameters);
    }

    @Deprecated
    public Map<String, String> getUserParameters()
    {
        return data.getLoginParameters();
    }

    public void setRemId(String value)
    {
        // Takes effect only in CREATED; later calls are ignored. A non-blank id moves to
        // REGISTERED_DEVICE, which also drops ticket and user info; null or blank, e.g. "  "
        // trimming to length 0, clears the id and leaves the state.
        if (data.getState() == CREATED)
        {
            if (value != null && value.trim().length() > 0)
            {
                this.data.setRemId(value);
                setState(REGISTERED_DEVICE);
            } else
            {
                this.data.setRemId(null);
            }
        }
    }

    public void setState(SessionState state)
    {
        // Each case prepares data for the target state before it is stored at the end; the two
        // guarded cases can return early and leave the state unchanged.
        switch (state)
        {
            // Back to a bare device: ids, products and user info all go, and setAcquiredProducts
            // and setUserInfo stamp their last-updated times even for null.
            case CREATED:
                this.data.setRemId(null);
                this.data.setGrantingTicketId(null);
                setAcquiredProducts(null);
                setUserInfo(null);
                break;
            // Keeps remId but drops the login: ticket and user info.
            case REGISTERED_DEVICE:
                this.data.setGrantingTicketId(null);
                setUserInfo(null);
                break;
            // Login requires a device that has left CREATED; from CREATED the request is ignored.
            case USER_LOGGED_IN:
                if (this.data.getState() == CREATED)
                    return;
                break;
            // Only a USER_LOGGED_IN session may move to LOADED_USER_DATA; from any other state the
            // call is ignored.
            case LOADED_USER_DATA:
                if (this.data.getState() == USER_LOGGED_IN)
                    break;
                else
                    return;
            default:
        }

        this.data.setState(state);
    }

    public String getServiceId()
    {
        return data.getServiceId();
    }

    public void setServiceId(String serviceId)
    {
        this.data.setServiceId(serviceId);
    }

    public void setPrintSubscriptionCode(String printSubscriptionCode)
    {
        data.setPrintCode(printSubscriptionCode);
    }

    public String getPrintSubscriptionCode()
    {
        return data.getPrintCode();
    }

    public String getUdid()
    {
        return data.getUdid();
    }

    public void setUdid(String udid)
    {
        // Write-once: after a non-null udid is stored, later values are dropped; passing null
        // while unset keeps it unset.
        if (this.data.getUdid() == null)
            this.data.setUdid(udid);
    }

    public String getP4sUserId()
    {
        return data.getP4sUserId();
    }

    public void setP4sUserId(String p4sUserId)
    {
        data.setP4sUserId(p4sUserId);
    }

    public String getP4sLoggedUserId()
    {
        return data.getP4sLoggedUserId();
    }

    public void setP4sLoggedUserId(String p4sLoggedUserId)
    {
        data.setP4sLoggedUserId(p4sLoggedUserId);
    }

    public SessionState getState()
    {
        return this.data.getState();
    }

    public void setMoveToOcbSuccessfully(boolean moveToOcbSuccessfully)
    {
        data.setMoveToOcbSuccessfully(moveToOcbSuccessfully);
    }

    public boolean isMoveToOcbSuccessfully()
    {
        return data.isMoveToOcbSuccessfully();
    }

    public P4sModel getP4sModel()
    {
        return data.getP4sModel();
    }

    public void setP4sModel(P4sModel p4sModel)
    {
        data.setP4sModel(p4sModel);
    }

    public JSONObject getP4sModelMap()
    {
        return data.getP4sModelMap();
    }

    public void setP4sModelMap(JSONObject p4sModelMap)
    {
        data.setP4sModelMap(p4sModelMap);
    }

    public boolean isDeviceRegistered()
    {
        // True in REGISTERED_DEVICE, USER_LOGGED_IN and LOADED_USER_DATA, so false in CREATED.
        return isUserLoggedIn() || this.data.getState() == REGISTERED_DEVICE;
    }

    public double getScreenInches()
    {
        return screenInches;
    }

    public void setScreenInches(double screenInches)
    {
        this.screenInches = screenInches;
    }


    public JSONArray getTrackMap()
    {
        return data.getTrackMap();
    }

    public Map<String, Pair<String, String>> getPendingTrackMap()
    {
        return data.getPendingTrackMap();
    }

    public void setPendingTrackMap(Map<String, Pair<String, String>> trackMap)
    {
        data.setPendingTrackMap(trackMap);
    }

    public void setTrackMap(JSONArray trackMap)
    {
        data.setTrackMap(trackMap);
    }

    public String getOsType()
    {
        return osType;
    }

    public void setOsType(String osType)
    {
        this.osType = osType;
    }

    public String getOsName()
    {
        return osName;
    }

    public void setOsName(String osName)
    {
        this.osName = osName;
    }

    public boolean isSkipSuccess()
    {
        return skipSuccess;
    }

    public void setSkipSuccess(boolean skipSuccess)
    {
        this.skipSuccess = skipSuccess;
    }

    public boolean isUserLoggedIn()
    {
        // LOADED_USER_DATA counts as logged in; setState lets it be entered only from
        // USER_LOGGED_IN.
        return this.data.getState() == USER_LOGGED_IN || this.data.getState() == LOADED_USER_DATA;
    }

    public String getBaseURL()
    {
        return data.getBaseUrl();
    }

    public void setBaseURL(String baseURL)
    {
        data.setBaseUrl(baseURL);
    }

    public void setGrantingTicketId(String value)
    {
        // Ignored while CREATED.
        if (this.data.getState() != CREATED)
        {
            // A non-blank ticket sets USER_LOGGED_IN; from LOADED_USER_DATA this moves the state
            // back to USER_LOGGED_IN.
            if (value != null && value.trim().length() > 0)
            {
                this.data.setGrantingTicketId(value);
                setState(USER_LOGGED_IN);
            } else
            {
                // A null or blank ticket is cleared; LOADED_USER_DATA keeps its state.
                this.data.setGrantingTicketId(null);
                if (getState() == USER_LOGGED_IN)
                    setState(REGISTERED_DEVICE);
            }
        }
    }

    public String getGrantingTicketId()
    {
        return data.getGrantingTicketId();
    }

    public void setUserInfo(UserInfoModel userInfo)
    {
        data.setUserInfo(userInfo);
        // The timestamp is refreshed on every call, including when user info is cleared with null;
        // setAcquiredProducts below does the same.
        data.setUserInfoLastUpdated(System.currentTimeMillis());
    }

    public void setAcquiredProducts(List<ProductValidityModel> acquiredProducts)
    {
        data.setAcquiredProducts(acquiredProducts);
        data.setAcquiredProductsLastUpdated(System.currentTimeMillis());
    }

    public List<ProductValidityModel> getAquiredProducts()
    {
        return data.getAcquiredProducts();
    }

    public UserInfoModel getUserInfo()
    {
        return data.getUserInfo();
    }

    public boolean isRestored()
    {
        return restored;
    }

    public void setRestored(boolean value)
    {
        this.restored = value;
    }

    public void setData(SessionData value)
    {
        this.data = value;
    }

    public SessionData getData()
    {
        return this.data;
    }

    public void setCampaignId(String campaignId)
    {
        // Like setDeviceClass and setAppId, accepted only while CREATED and silently ignored
        // afterwards.
        if (this.data.getState() == CREATED)
            this.data.setCampaignId(campaignId);
    }

    public String getCampaignId()
    {
        return data.getCampaignId();
    }

    public void setDeviceClass(DeviceClass deviceClass)
    {
        if (this.data.getState() == CREATED)
            data.setDeviceClass(deviceClass);
    }

    public DeviceClass getDeviceClass()
    {
        return data.getDeviceClass();
    }

    public void setAppId(String appId)
    {
        if (this.data.getState() == CREATED)
            this.data.setAppId(appId);
    }

    public String getAppId()
    {
        return data.getAppId();
    }

    public String getP4sCustomerId()
    {
        return data.getP4sCustomerId();
    }

    public void setP4sCustomerId(String p4sCustomerId)
    {
        this.data.setP4sCustomerId(p4sCustomerId);
    }

    public void setDeviceId(String deviceId)
    {
        this.data.setDeviceId(deviceId);
    }

    public String getDeviceId()
    {
        return data.getDeviceId();
    }

    public String getP4sUserAgent()
    {
        return data.getP4sUserAgent();
    }

    public void setP4sUserAgent(String p4sUserAgent)
    {
        data.setP4sUserAgent(p4sUserAgent);
    }

    public void setP4sUrl(String p4sUrl)
    {
        // Null or empty leaves the stored URL unchanged.
        if (TextUtils.isEmpty(p4sUrl))
            return;

        // The trimmed URL must end in v2, v2/, v3 or v3/; e.g. ".../api/v3/" passes and
        // ".../api/v4" throws. The untrimmed value is what gets stored.
        if (!validateP4SApiVersion(p4sUrl, "v2", "v2/", "v3", "v3/"))
        {
            throw new IllegalArgumentException("The URL for P4S Server must have P4S API version specified. The only supported P4S API version is V2/V3.");
        }
        data.setP4sUrl(p4sUrl);
    }

    private boolean validateP4SApiVersion(String p4sUrl, String... acceptedPostfixes)
    {
        // Returns on the first suffix that matches; with no suffixes given the result is false.
        for (String acc: acceptedPostfixes)
        {
            if (p4sUrl.trim().endsWith(acc)) return true;
        }

        return false;
    }

    public String getP4sUrl()
    {
        return data.getP4sUrl();
    }

    public String getResellerId()
    {
        return data.getResellerId();
    }

    public void setResellerId(String resellerId)
    {
        this.data.setResellerId(resellerId);
    }

    public void setTrackMapCount(int trackMapCount)
    {
        // Values above 100 are clamped, e.g. 250 is stored as 100; anything at or below 100,
        // negatives included, passes unchanged.
        if (trackMapCount > 100)
        {
            LogUtil.log(Level.WARN, "Track counting cannot be greater then 100");
            trackMapCount = 100;
        }
        data.setTrackMapCount(trackMapCount);
    }

    public int getTrackMapCount()
    {
        return data.getTrackMapCount();
    }

    public void setLogoutUserIfMoveToOcbFail(boolean logoutUserIfMoveToOcbFail)
    {
        // Stored in data's Osb-named flag, which isLogoutUserIfMoveToOsbFail reads back.
        data.setLogoutUserIfMoveToOsbFail(logoutUserIfMoveToOcbFail);
    }

    /**
     * The logged-in P4S user id is carried into p4sUserId before it is cleared. The ticket reset
     * alone steps back only from USER_LOGGED_IN; the final setState ends in REGISTERED_DEVICE from
     * any state except CREATED, which stays CREATED.
     */
    public void logoutUser()
    {
        setMoveToOcbSuccessfully(false);
        // When no logged-in id is set, p4sUserId keeps its old value.
        if (this.getP4sLoggedUserId() != null)
            this.setP4sUserId(this.getP4sLoggedUserId());
        this.setP4sLoggedUserId(null);
        this.setGrantingTicketId(null);
        // Clearing user info and products also stamps both last-updated times with now.
        this.setUserInfo(null);
        this.setAcquiredProducts(null);
        if (this.data.getState() != CREATED)
            this.setState(REGISTERED_DEVICE);
    }

    public boolean isLogoutUserIfMoveToOsbFail()
    {
        return data.isLogoutUserIfMoveToOsbFail();
    }

    @Override
    public String toString()
    {
        return "Session{" +
                "trackMap=" + data.getTrackMap() +
                ", data=" + data +
                ", restored=" + restored +
                ", trackMapCount=" + data.getTrackMapCount() +
                ", screenInches=" + screenInches +
                ", osType='" + osType + '\'' +
                ", osName='" + osName + '\'' +
                '}';
    }
}
