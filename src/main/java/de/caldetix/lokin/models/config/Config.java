/*
 * Plain data class that Gson fills from a JSON config object, each field bound to a JSON key by
 * @SerializedName. It carries a forced-update version, last-modified stamps for several content
 * kinds, feature switches, a posting length limit, a real-time data interval and contact mail
 * addresses. Gson sets the private fields by reflection, so the setters only matter for code that
 * builds or edits a Config itself. Keys absent from the JSON leave Java defaults: null for
 * strings, 0 for ints, false for booleans.
 */
package de.caldetix.lokin.models.config;

import com.google.gson.annotations.SerializedName;

public class Config {

    /**
     * The JSON key carries an Android suffix that the field name drops, so renaming the field
     * alone keeps parsing intact, while changing this annotation changes which key is read.
     */
    @SerializedName("forcedUpdateVersionAndroid")
    private String forcedUpdateVersion;

    /**
     * Every LastModified value is kept as the raw string from the JSON; nothing here parses or
     * compares it, so its format is whatever the source sends.
     */
    @SerializedName("stationsLastModified")
    private String stationsLastModified;

    @SerializedName("imprintLastModified")
    private String imprintLastModified;

    @SerializedName("topicsLastModified")
    private String topicsLastModified;

    @SerializedName("faqLastModified")
    private String faqLastModified;

    @SerializedName("shoppingLastModified")
    private String shoppingLastModified;

    /**
     * Stays 0 when the key is missing; this class does no range check, so callers see whatever
     * number arrives.
     */
    @SerializedName("postingMaxLength")
    private int postingMaxLength;

    /**
     * The switch and the interval below are read independently; nothing here ties a zero interval
     * to a disabled flag.
     */
    @SerializedName("realTimeDataEnabled")
    private boolean realTimeDataEnabled;

    /**
     * An int with no unit given here; it is 0 when absent.
     */
    @SerializedName("realTimeDataInterval")
    private int realTimeDataInterval;

    /**
     * The four mail fields are plain strings with no format check, null when their keys are
     * missing.
     */
    @SerializedName("feedbackMailLokin")
    private String feedbackMailLokin;

    @SerializedName("feedbackMailBahn")
    private String feedbackMailBahn;

    @SerializedName("reportMail")
    private String reportMail;

    @SerializedName("supportMail")
    private String supportMail;

    @SerializedName("tacLastModified")
    private String tacLastModified;

    @SerializedName("privacyLastModified")
    private String privacyLastModified;

    @SerializedName("loungesLastModified")
    private String loungesLastModified;

    /**
     * Like realTimeDataEnabled, false unless the JSON sets it to true.
     */
    @SerializedName("loungesEnabled")
    private boolean loungesEnabled;

    @SerializedName("regionsLastModified")
    private String regionsLastModified;

    /**
     * Returns the value stored under forcedUpdateVersionAndroid, not a key named
     * forcedUpdateVersion.
     */
    public String getForcedUpdateVersion() {
        return forcedUpdateVersion;
    }

    public void setForcedUpdateVersion(String forcedUpdateVersion) {
        this.forcedUpdateVersion = forcedUpdateVersion;
    }

    public String getStationsLastModified() {
        return stationsLastModified;
    }

    public void setStationsLastModified(String stationsLastModified) {
        this.stationsLastModified = stationsLastModified;
    }

    public String getImprintLastModified() {
        return imprintLastModified;
    }

    public void setImprintLastModified(String imprintLastModified) {
        this.imprintLastModified = imprintLastModified;
    }

    public String getTopicsLastModified() {
        return topicsLastModified;
    }

    public void setTopicsLastModified(String topicsLastModified) {
        this.topicsLastModified = topicsLastModified;
    }

    public String getFaqLastModified() {
        return faqLastModified;
    }

    public void setFaqLastModified(String faqLastModified) {
        this.faqLastModified = faqLastModified;
    }

    public String getShoppingLastModified() {
        return shoppingLastModified;
    }

    public void setShoppingLastModified(String shoppingLastModified) {
        this.shoppingLastModified = shoppingLastModified;
    }

    public int getPostingMaxLength() {
        return postingMaxLength;
    }

    public void setPostingMaxLength(int postingMaxLength) {
        this.postingMaxLength = postingMaxLength;
    }

    public boolean isRealTimeDataEnabled() {
        return realTimeDataEnabled;
    }

    public void setRealTimeDataEnabled(boolean realTimeDataEnabled) {
        this.realTimeDataEnabled = realTimeDataEnabled;
    }

    public int getRealTimeDataInterval() {
        return realTimeDataInterval;
    }

    public void setRealTimeDataInterval(int realTimeDataInterval) {
        this.realTimeDataInterval = realTimeDataInterval;
    }

    public String getFeedbackMailLokin() {
        return feedbackMailLokin;
    }

    public void setFeedbackMailLokin(String feedbackMailLokin) {
        this.feedbackMailLokin = feedbackMailLokin;
    }

    public String getFeedbackMailBahn() {
        return feedbackMailBahn;
    }

    public void setFeedbackMailBahn(String feedbackMailBahn) {
        this.feedbackMailBahn = feedbackMailBahn;
    }

    public String getReportMail() {
        return reportMail;
    }

    public void setReportMail(String reportMail) {
        this.reportMail = reportMail;
    }

    public String getSupportMail() {
        return supportMail;
    }

    public void setSupportMail(String supportMail) {
        this.supportMail = supportMail;
    }

    public String getTacLastModified() {
        return tacLastModified;
    }

    public void setTacLastModified(String tacLastModified) {
        this.tacLastModified = tacLastModified;
    }

    public String getPrivacyLastModified() {
        return privacyLastModified;
    }

    public void setPrivacyLastModified(String privacyLastModified) {
        this.privacyLastModified = privacyLastModified;
    }

    public String getLoungesLastModified() {
        return loungesLastModified;
    }

    public void setLoungesLastModified(String loungesLastModified) {
        this.loungesLastModified = loungesLastModified;
    }

    public boolean isLoungesEnabled() {
        return loungesEnabled;
    }

    public void setLoungesEnabled(boolean loungesEnabled) {
        this.loungesEnabled = loungesEnabled;
    }

    public String getRegionsLastModified() {
        return regionsLastModified;
    }

    public void setRegionsLastModified(String regionsLastModified) {
        this.regionsLastModified = regionsLastModified;
    }
}
