/*
 * Holds the billing code's string constants: the two product type values, "inapp" and "subs" as
 * used by Google Play billing, the setup and error messages, and a log tag. The private
 * constructor prevents instances.
 */
package de.altaro.android.billing.text;

public final class TextConstant {

    private TextConstant() {

    }

    public static final String MANAGED = "inapp";

    public static final String SUBSCRIPTION = "subs";
    
    public static final String SUCCESS_START_FLOW = "Setup successfully. Purchase started.";
    
    public static final String ERROR_START_FLOW = "Setup error. Check: Email, Google Play > 3.10, PublicKey is correct, apk device version is equals to Google Play version";
    
    public static final String ERROR_P4S_FLOW = "Please call <getBillingProcess.setupP4s> before call google checkout.";
    
    public static final String TAG_BILLING = "MyPassBilling";
}
