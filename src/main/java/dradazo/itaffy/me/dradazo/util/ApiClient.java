/*
 * The Retrofit client of the accessory-info server. baseUrl is a setting (the start and the tests
 * point it at a server on 127.0.0.1); init builds the service for it. Replies are handed to the
 * callbacks on the main thread, as Retrofit does on Android.
 */
package dradazo.itaffy.me.dradazo.util;

import android.os.Handler;
import android.os.Looper;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ApiClient {
    public static String baseUrl = "http://accessory.server.example/";
    private static ApiService service;

    public interface ApiService {
        // The encrypted record of the accessory with this scanned code, as JSON {"Result": ...}.
        @GET("accessory")
        Call<ResponseBody> getAccessoryInfo(@Query("code") String code);
    }

    public static void init() {
        service = new Retrofit.Builder().baseUrl(baseUrl)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(ApiService.class);
    }

    public static ApiService getService() {
        if (service == null) {
            init();
        }
        return service;
    }
}
