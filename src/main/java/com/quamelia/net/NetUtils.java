package com.quamelia.net;

import android.util.Log;

import com.quamelia.HomeActivity;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetUtils {

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * The vendor's server: the setting "quamelia.server", by default the vendor's own host.
     */
    public static String getServerUrl() {
        return System.getProperty("quamelia.server", "https://apps.vendor.example");
    }

    /**
     * The folder of this client's files on the vendor's server.
     */
    public static String getClientUrl() {
        return getServerUrl() + "/clients/" + HomeActivity.CLIENT_ID.toLowerCase() + "/";
    }

    /**
     * @return the body of the answer, or null when there is no answer
     */
    public static String executeGetRequest(String url) {
        Request request = new Request.Builder().url(url).build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w("NetUtils", "HTTP " + response.code() + " for " + request.url().host());
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            Log.e("NetUtils", "No answer from " + request.url().host(), e);
            return null;
        }
    }
}
