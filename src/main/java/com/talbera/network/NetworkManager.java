package com.talbera.network;

import android.app.Application;
import android.content.Context;

import com.talbera.network.okhttp.OkClientProvider;

import okhttp3.OkHttpClient;

/**
 * Process-wide network settings, set once through {@link Config#build()}.
 */
public class NetworkManager {
    private static NetworkManager instance;

    private Application application;
    private String baseUrl;
    private boolean logEnabled;

    private NetworkManager() {
    }

    /**
     * Null until {@link Config#build()} has run.
     */
    public static NetworkManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return application;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static class Config {
        private final NetworkManager manager = new NetworkManager();
        private OkHttpClient okHttpClient;

        public Config setApplication(Application application) {
            manager.application = application;
            return this;
        }

        public Config setBaseUrl(String baseUrl) {
            manager.baseUrl = baseUrl;
            return this;
        }

        public Config setLogEnabled(boolean logEnabled) {
            manager.logEnabled = logEnabled;
            return this;
        }

        public Config setOkHttpClient(OkHttpClient okHttpClient) {
            this.okHttpClient = okHttpClient;
            return this;
        }

        /**
         * Makes this the current instance, then installs the client (if set) as the shared one,
         * with cookies persisted in this application's SharedPreferences.
         */
        public NetworkManager build() {
            instance = manager;
            if (okHttpClient != null) {
                OkClientProvider.installClient(okHttpClient);
            }
            return manager;
        }
    }
}
