/*
 * Holds one process-wide OkHttpClient and derives variants from it. getOrCreateClient builds the
 * shared client lazily. installClient replaces it with a copy of a given client that gets a
 * SharedPreferences-backed cookie jar and a limit of five concurrent requests. copyClient and
 * createRetryingClient start from the shared client's builder, so they inherit its settings.
 * createDownloadClient starts from a blank builder.
 */
package com.talbera.network.okhttp;

import com.talbera.network.NetworkManager;
import com.talbera.network.okhttp.cookie.PersistentCookieJar;
import com.talbera.network.okhttp.cookie.cache.SetCookieCache;
import com.talbera.network.okhttp.cookie.persistence.SharedPrefsCookiePersistor;
import com.talbera.network.okhttp.download.listener.ResponseBodyProgressListener;
import com.talbera.network.okhttp.interceptor.DownloadInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkClientProvider {
    /**
     * Null until getOrCreateClient or installClient assigns it.
     */
    private static OkHttpClient sharedClient;

    /**
     * 返回默认的okhttp client，不存在时创建
     * @return 共享的client
     */
    public static OkHttpClient getOrCreateClient() {
        if (sharedClient == null) {
            // On this first call newClientBuilder sees null and returns a default builder.
            sharedClient = newClientBuilder()
                    .build();
        }
        return sharedClient;
    }

    /**
     * 创建client builder
     * @return client builder
     */
    public static OkHttpClient.Builder newClientBuilder() {
        // Once a client exists, the builder copies its settings and shares its dispatcher and
        // connection pool.
        return sharedClient == null ? new OkHttpClient.Builder() : sharedClient.newBuilder();
    }

    /**
     * 设置新的okhttp client，并附加持久化cookie
     * @param httpClient 新的client
     */
    public static void installClient(OkHttpClient httpClient) {
        // Needs NetworkManager to already hold a context; the jar reads persisted cookies while it
        // is constructed.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(NetworkManager.getInstance().getContext()));
        // Any cookie jar on httpClient is replaced in the copy, and the given client itself is not
        // changed.
        sharedClient = httpClient.newBuilder().cookieJar(cookieJar).build();
        // Clients later derived via newBuilder share this dispatcher, so the limit of five
        // in-flight requests applies across all of them.
        sharedClient.dispatcher().setMaxRequests(5);
    }

    /**
     * 获取http client副本
     * @return client副本
     */
    public static OkHttpClient copyClient() {
        // Creates the shared client first if none exists.
        return getOrCreateClient().newBuilder().build();
    }

    /**
     * 创建下载client
     * @param progressListener listener
     * @return client
     */
    public static OkHttpClient createDownloadClient(ResponseBodyProgressListener progressListener) {
        // As a network interceptor it runs once per network exchange, including redirects, not
        // once per call.
        DownloadInterceptor interceptor = new DownloadInterceptor(progressListener);
        // No shared cookie jar or dispatcher, so downloads do not count toward the shared limit of
        // five.
        return new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(90000, TimeUnit.MILLISECONDS)
                .writeTimeout(90000, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(interceptor)
                .build();
    }

    /**
     * 创建重连接client
     */
    public static OkHttpClient createRetryingClient() {
        // Inherits the shared cookie jar and dispatcher; timeouts are 10 s to connect and 90 s to
        // read or write.
        return OkClientProvider.copyClient().newBuilder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(90000, TimeUnit.MILLISECONDS)
                .writeTimeout(90000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }
}
