/*
 * Logs the change notifications it receives as an Observer. Any MyPassObserverData whose error
 * flag is set is logged at WARN together with the observable. Other MyPassObserverData is logged
 * at DEBUG only when debug printing was enabled at construction. Data of any other type is
 * ignored.
 */
package de.altaro.android.sdk.model;

import de.dalrelor.logger.Level;
import de.altaro.android.sdk.internal.LogUtil;

import java.util.Observable;
import java.util.Observer;

class  MyPassLogObserver implements Observer {

    private static final String TAG = MyPassLogObserver.class.getName();

    private boolean printDebug;

    MyPassLogObserver(boolean printDebug) {
        this.printDebug = printDebug;
    }

    /**
     * The default constructor leaves debug logging off, so only data flagged with an error gets
     * logged.
     */
    MyPassLogObserver(){
        this(false);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The warning check runs first, so flagged data is logged once as a warning and never also
        // at debug level.
        if (isWarningUpdateNeeded(data)){
            warningUpdate(observable, data);
        } else if (isDebugUpdateNeeded(data)){
            debugUpdate(observable, data);
        }
    }

    boolean isDebugUpdateNeeded(Object data) {
        return printDebug && isMyPassObserverDataInstance(data);
    }

    boolean isWarningUpdateNeeded(Object data) {
        if (!isMyPassObserverDataInstance(data)){
            return false;
        }
        MyPassObserverData localData = (MyPassObserverData) data;
        return localData.hasError();
    }

    void debugUpdate(Observable observable, Object data) {
        LogUtil.log(Level.DEBUG, TAG + " Observer data Info: " +data);
    }

    void warningUpdate(Observable observable, Object data) {
        LogUtil.log(Level.WARN, "Observer data: " + data);
        LogUtil.log(Level.WARN, "Observable data: " + observable);
    }

    private boolean isMyPassObserverDataInstance(Object data){
        return data instanceof MyPassObserverData;
    }
}
