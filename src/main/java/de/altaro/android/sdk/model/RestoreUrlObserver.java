/*
 * Reports the outcome of a restore to a callback, driven by session change notifications. Only
 * SessionObserverData updates are handled. A change to the last-migration member is merely logged.
 * An update to acquired products detaches this observer from the session data and then calls
 * onSuccess or onFail, depending on whether the session's move to ocb succeeded.
 */
package de.altaro.android.sdk.model;

import de.dalrelor.logger.Level;
import de.altaro.android.sdk.MyPassSdk;
import de.altaro.android.sdk.internal.LogUtil;

import java.util.Observable;
import java.util.Observer;

public class RestoreUrlObserver implements Observer {

    public interface RestoreUrlInterface {
        void onSuccess();

        void onFail();
    }

    RestoreUrlInterface restoreUrlInterface;

    public RestoreUrlObserver (RestoreUrlInterface restoreUrlInterface){
        this.restoreUrlInterface = restoreUrlInterface;
    }

    @Override
    public void update(Observable o, Object data) {
        if (data instanceof SessionObserverData){
            SessionObserverData observerData = (SessionObserverData) data;
            onUpdate(observerData);
        }
    }

    private void onUpdate(SessionObserverData data) {
        switch (data.getMember()) {
            case LAST_SUCCESSFUL_P4S_MIGRATION:
                // The migration finishing does not trigger the callback on its own; the later
                // acquired-products update does.
                LogUtil.log(Level.DEBUG, "Wait for ACQUIRED_PRODUCTS_LAST_UPDATED to properly " +
                        "finish move to ocb logic after register/login in offerpage");
                break;
            case ACQUIRED_PRODUCTS_LAST_UPDATED:
                acquiredProductsWasUpdated();
                break;
            default:
                break;
        }
    }

    private void acquiredProductsWasUpdated() {
        Session session = MyPassSdk.getInstance().getSession();
        // Detaching happens before the callback runs, so session updates raised from inside the
        // callback no longer reach this observer.
        session.getData().deleteObserver(this);
        if(session.isMoveToOcbSuccessfully()){
            restoreUrlInterface.onSuccess();
        } else {
            LogUtil.log(Level.DEBUG, "We cannot be sure if this product can be bought by user");
            restoreUrlInterface.onFail();
        }

    }

}
