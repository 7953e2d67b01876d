/*
 * Lists the web flow states and maps an event form string to one of them, recognizing four forms
 * and falling back to NONE.
 */
package de.altaro.android.sdk.util;

public enum WebFlowState {
    REGISTER, REGISTER_DATA_SUBMIT, REGISTER_SUCCESS, LOGIN, PASSWORD_CHANGE, PASSWORD_CHANGE_SUCCESS, OFFER_PAGE, OFFER_PAGE_PRODUCT_SELECTED, PAYMENT_TYPE_SELECTION, PAYMENT_TYPE_SUGGESTED, PAYMENT_SUMMARY, FACEBOOK_LOGIN, START, EXTERNAL_SHOP, NONE;

    /**
     * Matching is exact and case-sensitive, so "login_user" yields NONE; eventForm must be
     * non-null because equals is called on it.
     */
    public static WebFlowState fromEventForm(String eventForm) {
        return eventForm.equals("LOGIN_USER") ?
                LOGIN : eventForm.equals("REGISTER_USER") ?
                REGISTER : eventForm.equals("OFFERPAGE") ? OFFER_PAGE : eventForm.equals("OFFERPAGE_PRODUCT") ? OFFER_PAGE_PRODUCT_SELECTED : NONE ;
    }
}
