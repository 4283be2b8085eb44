/*
 * Builds an ApiService against the server URL read at call time, so a changed quamelia.server
 * property applies to instances created afterwards.
 */
package com.quamelia.net;

import retrofit.RestAdapter;

public class ApiServiceAdapter {

    public static ApiService getInstanceWithoutClient() {
        return new RestAdapter.Builder()
                .setEndpoint(NetUtils.getServerUrl())
                .build()
                .create(ApiService.class);
    }
}
