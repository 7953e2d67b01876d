package de.caldetix.lokin.models.wrapper;

import de.caldetix.lokin.managers.RetrofitError;

/**
 * Result hook: success delivers a T, and failure delivers the RetrofitError instead.
 */
public interface WCallback<T> {

    /**
     * Is called after successfull callbacks.
     */
    void onSuccess(T value);

    /**
     * Is called after callbacks with errors.
     */
    void onError(RetrofitError error);
}
