package de.altaro.android.billing;

import android.os.AsyncTask;
import android.text.TextUtils;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.event.BillingP4sListener;
import de.altaro.android.billing.internal.LogUtil;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.billing.util.IabResult;
import de.altaro.android.billing.util.UriUtil;
import de.altaro.android.connector.Connector;
import de.altaro.android.connector.event.BaseEvent;
import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.connector.event.ConnectorListener;
import de.altaro.android.connector.manager.http.HttpChannel;
import de.altaro.android.connector.parser.UriParser;

import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

/**
 * Registers a store purchase at P4S in the background: a Google receipt (androidSubscription), an Amazon receipt
 * (amazonSubscription) or an operator subscription call (operatorSubscription, path and product taken from the
 * model). The listener gets the result on the main thread: code 0 when P4S took it, 5 for missing data, 6 for an
 * error answer or no answer.
 */
public class BillingRequest extends AsyncTask<P4sModel, Void, IabResult> {

    private final BillingP4sListener listener;
    private final BillingProcessType type;

    /**
     * A Google Play purchase.
     */
    public BillingRequest(BillingP4sListener listener) {
        this(listener, BillingProcessType.GOOGLE_PLAY);
    }

    public BillingRequest(BillingP4sListener listener, BillingProcessType type) {
        this.listener = listener;
        this.type = type;
    }

    @Override
    protected IabResult doInBackground(P4sModel... p4sModels) {
        P4sModel p4sModel = p4sModels.length > 0 ? p4sModels[0] : null;
        if (p4sModel == null) {
            return new IabResult(IabResult.RESULT_DEVELOPER_ERROR, "No P4S data given");
        }
        UriParser uriParser;
        String form;
        switch (type) {
            case GOOGLE_PLAY:
                if (!p4sModel.isValid()) {
                    return new IabResult(IabResult.RESULT_DEVELOPER_ERROR, "Incomplete P4S data: " + p4sModel);
                }
                uriParser = UriUtil.createAndroidSubscriptionGoogleUri(p4sModel, "subs".equals(p4sModel.getProductType()));
                form = UriUtil.P4S_ANRDOID_SUB;
                break;
            case AMAZON:
                uriParser = UriUtil.createAndroidSubscriptionAmazonUri(p4sModel);
                form = UriUtil.P4S_ANRDOID_SUB;
                break;
            case IPX:
                uriParser = UriUtil.getIpxUriParser(p4sModel);
                // e.g. operatorSubscription/status gives P4S_IPX_STATUS
                String ipxPath = String.valueOf(p4sModel.getIpxPath());
                form = "P4S_IPX_" + ipxPath.substring(ipxPath.lastIndexOf('/') + 1).toUpperCase(Locale.US);
                break;
            default:
                return new IabResult(IabResult.RESULT_DEVELOPER_ERROR, "No P4S request for billing process " + type);
        }
        if (!uriParser.validate()) {
            return new IabResult(IabResult.RESULT_DEVELOPER_ERROR,
                    "Missing P4S parameters: " + uriParser.getValidationResult());
        }
        ConnectorEvent event = get(form, uriParser.getUrl(), p4sModel.getUserAgent());
        boolean registered = event != null && event.isSuccess() && !"error".equals(event.getTypeParams().get("status"));
        return registered ? new IabResult(IabResult.RESULT_OK, "P4S registered the purchase") : toError(event);
    }

    @Override
    protected void onPostExecute(IabResult iabResult) {
        LogUtil.log(iabResult.isSuccess() ? Level.DEBUG : Level.WARN, "P4S " + type + ": " + iabResult);
        listener.p4sFinished(iabResult);
    }

    /**
     * Sends a GET with the form through the shared {@link Connector} on the calling (background) thread and
     * returns the answer, after all connector listeners had it; null when none arrived (offline, network error).
     */
    static ConnectorEvent get(String form, String url, String userAgent) {
        final Thread caller = Thread.currentThread();
        final ConnectorEvent[] answer = new ConnectorEvent[1];
        // the channel calls the listeners of a synchronous request on this thread, so only this request is taken
        ConnectorListener listener = new ConnectorListener() {
            @Override
            public void onPreExecute(BaseEvent baseEvent) {
                if (Thread.currentThread() == caller && baseEvent.isError()) {
                    LogUtil.log(Level.WARN, "P4S request not sent: " + baseEvent.getErrorMessage());
                }
            }

            @Override
            public void onProgress() {
            }

            @Override
            public void onPostExecute(ConnectorEvent connectorEvent) {
                if (Thread.currentThread() == caller) {
                    answer[0] = connectorEvent;
                }
            }
        };
        Connector connector = Connector.getInstance();
        connector.add(listener);
        try {
            HttpChannel channel = connector.executeHttp(form);
            channel.setHeaders(TextUtils.isEmpty(userAgent) ? new Header[0]
                    : new Header[]{new BasicHeader(HTTP.USER_AGENT, userAgent)});
            channel.get(url);
        } finally {
            connector.remove(listener);
        }
        return answer[0];
    }

    /**
     * Error 6 with the answer's code or message, else the connector's error.
     */
    static IabResult toError(ConnectorEvent event) {
        if (event == null) {
            return new IabResult(IabResult.RESULT_ERROR, "No answer from P4S");
        }
        Map<String, String> params = event.getTypeParams();
        String message = params.get("code");
        if (TextUtils.isEmpty(message)) {
            message = params.get("message");
        }
        if (TextUtils.isEmpty(message)) {
            message = event.getErrorMessage() != null ? event.getErrorMessage() : "HTTP " + event.getStatusCode();
        }
        return new IabResult(IabResult.RESULT_ERROR, message);
    }
}
