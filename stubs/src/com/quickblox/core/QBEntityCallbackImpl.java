package com.quickblox.core;

import android.os.Bundle;

import java.util.List;

/**
 * Stand-in for the QuickBlox Android SDK 2.x callback (com.quickblox.core.QBEntityCallbackImpl), which
 * is not served here. Callers override the two methods; they do nothing by default.
 */
public class QBEntityCallbackImpl<T> {

    public void onSuccess(T result, Bundle params) {
    }

    public void onError(List<String> errors) {
    }
}
