/*
 * Base for observable models. Each instance starts with a debug-enabled log observer attached.
 * Both notify variants wrap the old and new values in change data and notify observers only when
 * those values differ.
 */
package de.altaro.android.sdk.model;

import java.util.Observable;

abstract class MyPassObservable extends Observable {

    MyPassObservable() {
        this.addObserver(new MyPassLogObserver(true));
    }

    void notify(Object oldVal, Object newVal) {
        MyPassObserverData<Object> data = new MyPassObserverData<Object>(oldVal, newVal);
        if (data.hasChanged()){
            // setChanged must come first, because notifyObservers does nothing while the changed
            // flag is clear.
            setChanged();
            notifyObservers(data);
        }
    }

    void notify(SessionObserverData.Member member, Object oldVal, Object newVal) {
        SessionObserverData data = new SessionObserverData(member, oldVal, newVal);
        if(data.hasChanged()) {
            setChanged();
            notifyObservers(data);
        }
    }
}
