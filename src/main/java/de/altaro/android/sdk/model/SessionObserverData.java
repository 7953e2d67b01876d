/*
 * Records one change of a session member, its old and new value, and audits it at construction:
 * SessionAuditor checks the new value against the member's restrictions and the result goes into
 * the inherited error flag, with a stack trace captured only on failure. Member lists each
 * auditable field with its restriction kind; fields declared without one get an empty set and
 * never report an error.
 */
package de.altaro.android.sdk.model;

import java.util.Arrays;
import java.util.HashSet;

class SessionObserverData extends MyPassObserverData
{
    final Member member;

    SessionObserverData(Member member, Object oldValue, Object newValue)
    {
        super(oldValue, newValue);
        // member must be assigned before the audit, because the auditor reads getMember() from
        // this object.
        this.member = member;
        this.error = new SessionAuditor(this).checkErrors();
        if (error){
            createStackTrace();
        }
    }

    Member getMember()
    {
        return member;
    }

    // keeps only frames 5 to 7 of the captured stack trace
    @Override
    StackTraceElement[] getStacktraces()
    {
        return Arrays.copyOfRange(stacktraces, 5, 8);
    }

    @Override
    public String toString()
    {
        return "Member: " + getMember().name() + " " + super.toString();
    }

    enum Member
    {
        SERVICE_ID(Restriction.String.NOT_EMPTY),
        DEVICE_ID(Restriction.String.NOT_EMPTY),
        REM_ID(Restriction.String.NOT_EMPTY),
        GRANTING_TICKET_ID(Restriction.String.NOT_EMPTY),
        CAMPAIGN_ID(Restriction.String.NOT_EMPTY),
        APP_ID(Restriction.String.NOT_EMPTY),
        CURRENT_SUCCESS_URL(Restriction.String.NOT_EMPTY),
        CURRENT_FAILURE_URL(Restriction.String.NOT_EMPTY),
        SERVER_VERSION(Restriction.String.NOT_EMPTY),
        P4S_USER_ID(Restriction.String.NOT_EMPTY),
        P4S_LOGGED_USER_ID(Restriction.String.NOT_EMPTY),
        P4S_URL(Restriction.String.NOT_EMPTY),
        P4S_CUSTOMER_ID(Restriction.String.NOT_EMPTY),
        P4S_USER_AGENT(Restriction.String.NOT_EMPTY),
        UDID(Restriction.String.NOT_EMPTY),
        BASE_URL(Restriction.String.NOT_EMPTY),
        PRINT_CODE(Restriction.String.NOT_EMPTY),
        RESELLER_ID(Restriction.String.NOT_EMPTY),
        P4S_MODEL(Restriction.Object.IS_VALID),
        ACQUIRED_PRODUCTS(Restriction.Object.LIST_IS_VALID),
        USER_INFO(Restriction.Object.IS_VALID),
        ACQUIRED_PRODUCTS_LAST_UPDATED(Restriction.Number.POSITIVE),
        USER_INFO_LAST_UPDATED(Restriction.Number.POSITIVE),
        TRACK_MAP_COUNT(Restriction.Number.POSITIVE),
        LAST_SUCCESSFUL_P4S_MIGRATION(Restriction.Number.POSITIVE),
        P4S_MODEL_MAP(Restriction.Object.NOT_NULL),
        STATE(Restriction.Object.NOT_NULL),
        TRACK_MAP(Restriction.Object.NOT_NULL),
        DEVICE_CLASS(Restriction.Object.NOT_NULL),
        SHOULD_PROVIDE_GOOGLE_PAYMENT,
        SUBSCRIPTION_AVAILABLE,
        USER_HAS_GOOGLE_PLAY_ACCOUNT,
        SHOULD_PROVIDE_MOBILE_PAYMENT,
        MOVE_TO_OCB_SUCCESSFULLY,
        GOOGLE_CHECKOUT_APP_PUBLIC_KEY,
        APP_WILL_HANDLE_GOOGLE_CHECKOUT,
        DISABLE_TRACKING,
        LOGOUT_USER_IF_MOVE_TO_OSB_FAIL;


        HashSet<Enum> restrictions;

        /**
         * With no arguments the varargs array is empty, giving an empty set for the flag-like
         * members such as DISABLE_TRACKING.
         */
        Member(Enum... restriction)
        {
            restrictions = new HashSet<Enum>(Arrays.asList(restriction));
        }

        /**
         * @return copy of restrictions
         */
        public HashSet<Enum> getRestrictions()
        {
            return new HashSet<Enum>(restrictions);
        }
    }

}
