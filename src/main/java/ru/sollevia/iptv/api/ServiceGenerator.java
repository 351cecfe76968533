package ru.sollevia.iptv.api;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the portal's api/*Service interfaces. The portal's address is read from the system
 * property iptv.server, so a run can point the app at another portal. Callbacks are delivered on
 * the main thread.
 */
public class ServiceGenerator {

    public static final String DEFAULT_SERVER = "http://provider.example/";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("iptv.server", DEFAULT_SERVER))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
