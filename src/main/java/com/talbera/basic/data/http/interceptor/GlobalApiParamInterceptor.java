/*
 * Adds app-wide headers, query parameters and form fields to requests as an OkHttp interceptor,
 * configured only through its Builder. Every request gets the configured headers, one
 * Accept-Language value from AcceptLanguageResolver, and "Connection: close". It then gets the GET
 * or POST query parameters plus a fresh "ts" timestamp. x-www-form-urlencoded POST bodies are
 * rebuilt with the configured fields. URLs listed in ignoredUrls, or starting with an ignored host
 * prefix, get the headers but no extra query or form parameters.
 */
package com.talbera.basic.data.http.interceptor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talbera.basic.data.http.helper.TreeMapPool;
import com.talbera.basic.data.network.AcceptLanguageResolver;
import com.talbera.basic.helper.URLEncoderUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class GlobalApiParamInterceptor implements Interceptor {

    /**
     * Headers added to every request. An Accept-Language entry here is skipped, because
     * injectHeaders sets that header from AcceptLanguageResolver.
     */
    private Map<String, String> headerParamsMap = new ConcurrentHashMap<>();

    /**
     * Raw header lines passed to Headers.Builder.add(String), so each must read "name: value".
     */
    private List<String> headerLinesList = new ArrayList<>();

    /**
     * Query parameters for every non-POST request; a "ts" timestamp is also written here for each
     * such request.
     */
    private Map<String, String> getQueryParamsMap = new ConcurrentHashMap<>();

    /**
     * Query parameters for POST requests, with the same per-request "ts" entry.
     */
    private Map<String, String> postQueryParamsMap = new ConcurrentHashMap<>();

    /**
     * Fields appended to x-www-form-urlencoded POST bodies.
     */
    private Map<String, String> bodyParamsMap = new ConcurrentHashMap<>();

    private Set<String> ignoredUrls = new HashSet<String>();

    private Set<String> ignoredHosts = new HashSet<>();

    /**
     * Keys whose configured query values pass through URLEncoderUtil before addQueryParameter.
     */
    private Set<String> urlEncodeKey = new HashSet<>();


    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request originalRequest = chain.request();

        //添加公共参数到Header中
        Request.Builder reqBuilder = originalRequest.newBuilder();
        injectHeaders(originalRequest, reqBuilder);
        //添加公共参数到url中
        TreeMap<String, String> globalParamMap = TreeMapPool.instance().retrieveTreeMap();
        //判断是否多余的重复添加参数
        HttpUrl.Builder builder = injectUrl(originalRequest, globalParamMap);
        injectBody(originalRequest, reqBuilder, globalParamMap);
        reqBuilder.url(builder.build());
        TreeMapPool.instance().revertTreeMap(globalParamMap);
        return chain.proceed(reqBuilder.build());
    }

    /**
     * Only POST bodies whose content subtype is x-www-form-urlencoded are rebuilt. JSON,
     * multipart, untyped and bodyless POSTs keep their body, as do all other methods.
     */
    private void injectBody(Request originalRequest, Request.Builder reqBuilder, TreeMap<String, String> globalParamMap) {

        if ("POST".equals(originalRequest.method())) {
            if (originalRequest.body() == null) {
                return;
            }
            MediaType mediaType = originalRequest.body().contentType();
            if (mediaType == null) {
                return;
            }
            String mediaSubtype = mediaType.subtype();
            if (mediaSubtype == null) {
                return;
            }
            switch (mediaSubtype) {
                case "json":
                    //不注入
                    break;
                case "x-www-form-urlencoded":
                    injectFormBody(originalRequest, reqBuilder, globalParamMap);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Original fields are copied first, then configured fields are appended unless the URL is
     * ignored. Names are not merged: an existing lang=en plus a configured lang=fr sends both
     * pairs, while the map keeps only fr. A urlencoded body that is not a FormBody throws
     * ClassCastException here.
     */
    private void injectFormBody(Request originalRequest, Request.Builder reqBuilder, TreeMap<String, String> globalParamMap) {
        FormBody oldFormBody = (FormBody) originalRequest.body();
        if (oldFormBody == null && bodyParamsMap.size() == 0) {
            return;
        }
        FormBody.Builder formBodyBuilder = new FormBody.Builder();
        if (oldFormBody != null) {
            for (int i = 0; i < oldFormBody.size(); i++) {
                globalParamMap.put(oldFormBody.name(i), oldFormBody.value(i));
                formBodyBuilder.add(oldFormBody.name(i), oldFormBody.value(i));
            }
        }
        String requestUrl = originalRequest.url().toString();
        if (!ignoredUrls.contains(requestUrl) && !isContainIgnoreHost(requestUrl)) {
            //添加已存储的参数（由 FormBody 负责编码）
            for (Map.Entry<String, String> stringStringEntry : bodyParamsMap.entrySet()) {
                String value = stringStringEntry.getValue();
                globalParamMap.put(stringStringEntry.getKey(), value);
                formBodyBuilder.add(stringStringEntry.getKey(), value);
            }
        }
        // post() swaps in the rebuilt body and keeps the method as POST.
        reqBuilder.post(formBodyBuilder.build());
    }

    /**
     * Configured headers are added, not set, so an original header with the same name is sent
     * twice. Only Accept-Language is reset to exactly one value.
     */
    private void injectHeaders(Request originalRequest, Request.Builder reqBuilder) {
        Headers originalHeaders = originalRequest.headers();
        Headers.Builder headerBuilder = originalHeaders.newBuilder();


        for (Map.Entry<String, String> stringStringEntry : headerParamsMap.entrySet()) {
            if ("Accept-Language".equalsIgnoreCase(stringStringEntry.getKey())) {
                continue;
            }
            headerBuilder.add(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        // Removing before adding leaves a single Accept-Language even if the request already
        // carried one.
        headerBuilder.removeAll("Accept-Language");
        headerBuilder.add("Accept-Language", AcceptLanguageResolver.forHttpHeader());
        for (String headerLine : headerLinesList) {
            headerBuilder.add(headerLine);
        }
        // headers() replaces the whole header set, so "Connection: close" is added after that call
        // to keep it.
        reqBuilder.headers(headerBuilder.build());
        reqBuilder.addHeader("Connection", "close");
    }


    /**
     * Existing query pairs are seeded into the map in decoded form. Then, unless the URL is
     * ignored, each configured pair is appended to both the URL and the map. Names are checked
     * only for oaid, so any other configured key already in the query appears twice in the URL.
     */
    private HttpUrl.Builder injectUrl(Request request, TreeMap<String, String> injectParamsMap) {

        for (int i = 0; i < request.url().querySize(); i++) {
            injectParamsMap.put(request.url().queryParameterName(i), request.url().queryParameterValue(i));
        }
        String url = request.url().toString();
        Map<String, String> urlParamsMap = "POST".equals(request.method()) ? postQueryParamsMap : getQueryParamsMap;
        // A fresh millisecond timestamp overwrites the previous one in the shared map on every
        // request, ignored URLs included.
        urlParamsMap.put("ts", String.valueOf(System.currentTimeMillis()));
        HttpUrl.Builder builder = request.url().newBuilder();
        if (!ignoredUrls.contains(url) && !isContainIgnoreHost(url)) {
            for (Map.Entry<String, String> stringStringEntry : urlParamsMap.entrySet()) {
                // An os entry is dropped only when its value is exactly "android"; any other os
                // value is sent.
                if ("os".equals(stringStringEntry.getKey()) && "android".equals(stringStringEntry.getValue())) {
                    continue;
                }
                if ("oaid".equals(stringStringEntry.getKey()) && injectParamsMap.containsKey(stringStringEntry.getKey())) {
                    //请求中已带有 oaid 时不再追加
                    continue;
                }
                String value = stringStringEntry.getValue();
                if (urlEncodeKey.contains(stringStringEntry.getKey())) {
                    value = URLEncoderUtil.getUrlEncode(value);
                }
                builder.addQueryParameter(stringStringEntry.getKey(), value);
                // The map records the value exactly as it was given to addQueryParameter,
                // pre-encoded or not.
                injectParamsMap.put(stringStringEntry.getKey(), value);
            }
        }
        return builder;
    }

    private boolean isContainIgnoreHost(String url) {
        for (String ignoredHost : ignoredHosts) {
            if (url.startsWith(ignoredHost)) {
                return true;
            }
        }
        return false;
    }



    /**
     * The getters return the live maps, so entries put into them later affect the requests that
     * follow.
     */
    public Map<String, String> getHeaderParamsMap() {
        return headerParamsMap;
    }

    public Map<String, String> getPostQueryParamsMap() {
        return postQueryParamsMap;
    }

    public Map<String, String> getQueryParamsMap() {
        return getQueryParamsMap;
    }

    /**
     * Private, so instances come only from Builder.
     */
    private GlobalApiParamInterceptor() {
    }

    /**
     * Each add method ignores an empty key and stores a null value as an empty string, which
     * ConcurrentHashMap needs because it rejects null values. Every method changes the one
     * interceptor, so calls made after build() still reach it.
     */
    public static class Builder {
        private GlobalApiParamInterceptor interceptor;

        public Builder() {
            interceptor = new GlobalApiParamInterceptor();
        }

        public Builder addHeader(String key, String value) {
            if (TextUtils.isEmpty(key)) {
                return this;
            }
            interceptor.headerParamsMap.put(key, value == null ? "" : value);
            return this;
        }

        public Builder addHeaderLine(String value) {
            if (TextUtils.isEmpty(value)) {
                return this;
            }
            interceptor.headerLinesList.add(value);
            return this;
        }

        public Builder addPostQueryParam(String key, String value) {
            if (TextUtils.isEmpty(key)) {
                return this;
            }
            interceptor.postQueryParamsMap.put(key, value == null ? "" : value);
            return this;
        }

        public Builder addFormBodyParam(String key, String value){
            if (TextUtils.isEmpty(key)) {
                return this;
            }
            interceptor.bodyParamsMap.put(key, value == null ? "" : value);
            return this;
        }

        public Builder addGetQueryParam(String key, String value) {
            if (TextUtils.isEmpty(key)) {
                return this;
            }
            interceptor.getQueryParamsMap.put(key, value == null ? "" : value);
            return this;
        }

        public Builder addIgnoreGlobalParamUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return this;
            }
            interceptor.ignoredUrls.add(url);
            return this;
        }

        public Builder addIgnoreGlobalParamHost(String host) {
            if (TextUtils.isEmpty(host)) {
                return this;
            }
            interceptor.ignoredHosts.add(host);
            return this;
        }

        public Builder addUrlEncodeKey(String key) {
            if (TextUtils.isEmpty(key)) {
                return this;
            }
            interceptor.urlEncodeKey.add(key);
            return this;
        }

        public GlobalApiParamInterceptor build() {
            return interceptor;
        }
    }

}
