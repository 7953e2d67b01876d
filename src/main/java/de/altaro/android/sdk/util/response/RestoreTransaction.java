/*
 * Turns a connector event into the result of a restore transaction. The constructor records a
 * local error status and ErrorData when the event or its parameter map is missing or empty;
 * otherwise it reads the outcome from the map. An "ok" status keeps the user id, and any other
 * status keeps code and message as ErrorData. canHandle lets callers check the event form before
 * building one.
 */
package de.altaro.android.sdk.util.response;

import de.altaro.android.connector.event.ConnectorEvent;

import java.util.Map;

public class RestoreTransaction {

    private String status;
    private ErrorData errorData;
    private String p4sUserId;

    public RestoreTransaction(ConnectorEvent connectorEvent) {

        if (connectorEvent == null) {
            // p4sUserId stays null here, so isPositive returns false.
            status = Status.WRONG_EVENT;
            errorData = new ErrorData(Status.ERROR, "ConnectorEvent is null");
        } else {
            Map<String, String> data = connectorEvent.getTypeParams();
            if (data == null || data.isEmpty()) {
                status = Status.WRONG_EVENT_PARAMS;
                errorData = new ErrorData(Status.ERROR, "ConnectorEvent params are empty");
            } else {
                parseParams(data);
            }
        }
    }

    private void parseParams(Map<String, String> data) {
        // A missing status key leaves status null, which takes the error branch with possibly null
        // code and message.
        status = data.get(XmlParams.STATUS);

        if (isPositive()) {
            p4sUserId = data.get(XmlParams.USER_ID);
        } else {
            errorData = new ErrorData(data.get(XmlParams.CODE), data.get(XmlParams.MESSAGE));
        }
    }

    public static boolean canHandle(ConnectorEvent connectorEvent) {
        return (connectorEvent != null && "RESTORE_TRANSACTION".equals(connectorEvent.getForm()));
    }

    public boolean isPositive() {
        // The constant comes first, so a null status gives false instead of throwing.
        return Status.OK.equals(status);
    }

    public String getP4sUserId() {
        return p4sUserId;
    }

    public ErrorData getErrorData() {
        return errorData;
    }

    /**
     * Describes possible statuses of a restore transaction result
     */
    public static class Status {

        public static final String OK = "ok";
        public static final String ERROR = "error";
        public static final String WRONG_EVENT = "connector_event_error";
        public static final String WRONG_EVENT_PARAMS = "connector_event_params_error";
    }

    public class XmlParams {
        public static final String TYPE = "type";
        public static final String STATUS = "status";
        public static final String CODE = "code";
        public static final String MESSAGE = "message";
        public static final String USER_ID = "userId";
    }

}
