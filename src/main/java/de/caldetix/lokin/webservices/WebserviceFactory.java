package de.caldetix.lokin.webservices;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the Retrofit services (JSON through Gson) and applies the backend setting: when the system
 * property {@link #BACKEND_PROPERTY} names a server, every request for {@code scheme://host/path} goes to
 * {@code <setting>/host/path} there. Unset, the app uses its own URLs.
 */
public class WebserviceFactory {

    public static final String BACKEND_PROPERTY = "lokin.backend";

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    HttpUrl url = HttpUrl.parse(backendUrl(request.url().toString()));
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            })
            .build();

    /** Callbacks on the main thread, as Retrofit does on Android (off Android it would use OkHttp's threads). */
    private static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        return createRetrofit(baseUrl, GsonConverterFactory.create()).create(serviceClass);
    }

    /** A Retrofit on the given base URL and converter whose requests follow the backend setting. */
    public static Retrofit createRetrofit(String baseUrl, retrofit2.Converter.Factory converterFactory) {
        return new Retrofit.Builder()
                .client(CLIENT)
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(converterFactory)
                .baseUrl(baseUrl)
                .build();
    }

    /** The URL as the backend setting sends it: {@code <setting>/host/path?query}, or unchanged when unset. */
    public static String backendUrl(String url) {
        String backend = System.getProperty(BACKEND_PROPERTY);
        int scheme = url == null ? -1 : url.indexOf("://");
        if (backend == null || backend.isEmpty() || scheme < 0 || url.startsWith(backend)) {
            return url;
        }
        return backend.replaceAll("/+$", "") + "/" + url.substring(scheme + 3);
    }
}
