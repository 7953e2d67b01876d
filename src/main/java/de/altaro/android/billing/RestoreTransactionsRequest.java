package de.altaro.android.billing;

import android.os.AsyncTask;

import de.dalrelor.logger.Level;
import de.altaro.android.billing.event.BillingP4sListener;
import de.altaro.android.billing.internal.LogUtil;
import de.altaro.android.billing.model.P4sModel;
import de.altaro.android.billing.util.IabResult;
import de.altaro.android.billing.util.Purchase;
import de.altaro.android.billing.util.UriUtil;
import de.altaro.android.connector.event.ConnectorEvent;
import de.altaro.android.connector.parser.UriParser;

import java.util.List;

/**
 * Restores the Google Play purchases at P4S in the background (transaction/restoreAndroid with each purchased
 * receipt), as form {@value UriUtil#RESTORE_TRANSACTION} through the shared connector, whose listeners take the
 * P4S user id of the answer. The listener gets the result on the main thread: code 0 when P4S answered "ok".
 */
public class RestoreTransactionsRequest extends AsyncTask<P4sModel, Void, IabResult> {

    private final BillingP4sListener listener;
    private final List<Purchase> purchases;

    public RestoreTransactionsRequest(BillingP4sListener listener, List<Purchase> purchases) {
        this.listener = listener;
        this.purchases = purchases;
    }

    @Override
    protected IabResult doInBackground(P4sModel... p4sModels) {
        P4sModel p4sModel = p4sModels.length > 0 ? p4sModels[0] : null;
        if (p4sModel == null) {
            return new IabResult(IabResult.RESULT_DEVELOPER_ERROR, "No P4S data given");
        }
        UriParser uriParser = UriUtil.addPurchasedTransactionsToUri(purchases, UriUtil.createRestoreTransactionUri(p4sModel));
        if (!uriParser.validate()) {
            return new IabResult(IabResult.RESULT_DEVELOPER_ERROR,
                    "Missing P4S parameters: " + uriParser.getValidationResult());
        }
        ConnectorEvent event = BillingRequest.get(UriUtil.RESTORE_TRANSACTION, uriParser.getUrl(), p4sModel.getUserAgent());
        boolean restored = event != null && event.isSuccess() && "ok".equals(event.getTypeParams().get("status"));
        return restored ? new IabResult(IabResult.RESULT_OK, "P4S restored the purchases") : BillingRequest.toError(event);
    }

    @Override
    protected void onPostExecute(IabResult iabResult) {
        LogUtil.log(iabResult.isSuccess() ? Level.DEBUG : Level.WARN, "P4S restore: " + iabResult);
        listener.p4sFinished(iabResult);
    }
}
