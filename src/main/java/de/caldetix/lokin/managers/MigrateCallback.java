package de.caldetix.lokin.managers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback in the two-method form the app's calls use: success with the body of a
 * successful (2xx) response, failure with the status of any other response, or status 0 when no
 * response came (no connection, unreadable body).
 */
public abstract class MigrateCallback<T> implements Callback<T> {

    public abstract void success(T body, Response response);

    public abstract void failure(RetrofitError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            success(response.body(), response);
        } else {
            failure(new RetrofitError(response.code()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        failure(new RetrofitError(0));
    }
}
