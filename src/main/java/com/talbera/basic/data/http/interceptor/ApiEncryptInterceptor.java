/*
 * Signs outgoing requests and checks responses as an OkHttp interceptor. Query fields and form or
 * multipart fields are gathered into a sorted pooled TreeMap and joined into a key=value string.
 * For JSON requests the raw body is appended to that string. The string is hashed by EncryptUtil,
 * and the resulting headers are added to the request. Each response is buffered and tested as
 * JSON: valid JSON is rewrapped as application/json, non-JSON passes through unchanged, and read
 * failures become a synthetic error JSON.
 */
package com.talbera.basic.data.http.interceptor;

import androidx.annotation.NonNull;

import com.talbera.basic.SingletonHolder;
import com.talbera.basic.data.http.encrypt.EncryptBean;
import com.talbera.basic.data.http.encrypt.EncryptUtil;
import com.talbera.basic.data.http.helper.TreeMapPool;
import com.talbera.basic.data.network.error.API_ERROR;
import com.talbera.bizlibrary.utils.SystemPrintUtil;
import com.talbera.libutil.commonutil.Clog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class ApiEncryptInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // On any signing failure the untouched source request is sent unsigned, and its response
        // skips decryptResponse.
        Request source = chain.request();
        Request request = source;
        try {
            request = injectEncrypt(source);
        } catch (Exception e) {
            SystemPrintUtil.out("加密错误：" + e.getMessage());
            return chain.proceed(source);
        }
        Response response = chain.proceed(request);
        return decryptResponse(request, response);
    }

    /**
     * Joins the sorted map as key=value pairs separated by '&', so {b=2, a=1} gives "a=1&b=2". For
     * a JSON body the raw body text is appended with no separator, giving "a=1&b=2{...}", or only
     * the body when the map is empty.
     */
    private String buildStringParams(Request request, TreeMap<String, String> treeMap) {
        String params = "";
        String value = "";
        for (Map.Entry<String, String> stringStringEntry : treeMap.entrySet()) {
            if (stringStringEntry.getKey() == null) {
                continue;
            }
            if (stringStringEntry.getValue() != null) {
                value = stringStringEntry.getValue();
            }
            params += "&" + stringStringEntry.getKey() + "=" + value;
        }
        // Drops the '&' placed before the first pair.
        if (!params.isEmpty()) {
            params = params.substring(1);
        }
        String mediaSubtype = getMediaSubtype(request);
        // A "json" subtype implies a non-null body, because getMediaSubtype returns an empty
        // string when there is none.
        if ("json".equals(mediaSubtype)) {
            RequestBody body = request.body();
            Buffer buffer = new Buffer();
            try {
                body.writeTo(buffer);
                params += buffer.readUtf8();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return params;
    }

    /**
     * Bodyless responses and paths ending in .apk are returned untouched. For all others the whole
     * body is buffered to test whether it parses as JSON.
     */
    private Response decryptResponse(Request request, Response response) {
        String url = request.url().toString();
        ResponseBody body = response.body();
        if (body == null) {
            return response;
        } else if (shouldSkipDecryptForBinaryDownload(request)) {
            return response;
        }
        String decryptData;
        try {
            BufferedSource source = body.source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            // Reading from a clone leaves the buffered bytes in the original source, so the
            // response returned on the non-JSON path still has its full body.
            String data = source.buffer().clone().readString(Charset.forName("UTF-8"));
            //try catch 判断一下是否 json 数据
            new Gson().fromJson(data, Object.class);
            decryptData = data;
        } catch (JsonSyntaxException e) {
            // Non-JSON content, such as HTML or plain text, goes back with its original body and
            // content type.
            return response;
        } catch (Exception e) {
            // Any other failure, such as an I/O error while buffering, replaces the body with a
            // JSON object carrying the app decrypt-error code and its localized message.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("code",
                    API_ERROR.CODE_APP_DECRYPT_ERROR.getCode());
            jsonObject.addProperty("msg",
                    SingletonHolder.APPLICATION.getResources()
                            .getString(API_ERROR.CODE_APP_DECRYPT_ERROR.getErrMsg()));
            SystemPrintUtil.out("解密失败：" + e.getMessage());
            decryptData = jsonObject.toString();
        }
        // Status and headers come from the original response, but the new body always reports
        // application/json, even for JSON-parsable text sent under another type.
        return response.newBuilder()
                .body(ResponseBody.create(MediaType.parse("application/json"), decryptData)).build();
    }

    @NonNull
    private String getMediaSubtype(Request request) {
        if (request == null) {
            return "";
        }
        if (request.body() == null) {
            return "";
        }
        MediaType mediaType = request.body().contentType();
        if (mediaType == null) {
            return "";
        }
        String mediaSubtype = mediaType.subtype();
        if (mediaSubtype == null) {
            return "";
        }
        return mediaSubtype;
    }

    /**
     * Query pairs go into the map first, so a body field with the same encoded name overwrites
     * one. The joined string is then hashed. Headers are added with addHeader, so an existing
     * header of the same name stays alongside the new one.
     */
    private Request injectEncrypt(Request source) throws Exception {
        HttpUrl url = source.url();
        if (url == null) {
            return source;
        }
        HttpUrl.Builder urlBuilder = url.newBuilder();
        Request.Builder builder = source.newBuilder();

        TreeMap<String, String> globalParamMap = TreeMapPool.instance().retrieveTreeMap();
        injectEncryptUrl(url, urlBuilder, globalParamMap);
        injectEncryptBody(source, globalParamMap);
        String params = buildStringParams(source, globalParamMap);
        EncryptBean encryptBean = EncryptUtil.instance().encrypt(params);
        Map<String, String> headerMap = encryptBean.getHeaderMap();
        for (Map.Entry<String, String> stringStringEntry : headerMap.entrySet()) {
            builder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        return  builder.build();
    }

    private void injectEncryptBody(Request source, TreeMap<String, String> globalParamMap) throws IOException {
        // POST JSON bodies add no fields here, because buildStringParams appends their raw text
        // instead. Multipart bodies are read part by part. Every other POST, and every other
        // method, adds fields only when its body is a FormBody.
        if ("POST".equals(source.method())) {
            String mediaSubtype = getMediaSubtype(source);
            switch (mediaSubtype) {
                case "json":
                    //不注入
                    break;
                case "form-data":
                    injectMultipartEncryptBody(source, globalParamMap);
                    break;
                default:
                    injectFromEncryptBody(source, globalParamMap);
                    break;
            }
        } else {
            injectFromEncryptBody(source, globalParamMap);
        }
    }

    private void injectEncryptUrl(HttpUrl url, HttpUrl.Builder urlBuilder, TreeMap<String, String> globalParamMap) {
        for (int i = 0; i < url.querySize(); i++) {
            String name = url.queryParameterName(i);
            String value = url.queryParameterValue(i);
            try {
                // Each pair is stored URL-encoded as UTF-8, so ?q=a b lands in the map as q=a+b,
                // matching how form fields are stored.
                globalParamMap.put(URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        //移除所有参数
        for (int i = 0; i < url.querySize(); i++) {
            urlBuilder.removeAllQueryParameters(url.queryParameterName(i));
        }
    }

    /**
     * Only a FormBody adds fields; its decoded names and values are re-encoded with URLEncoder.
     * Any other body type, or no body, adds nothing.
     */
    private void injectFromEncryptBody(Request source, TreeMap<String, String> globalParamMap) throws IOException {
        RequestBody sourceBody = source.body();
        if (sourceBody instanceof FormBody) {
            FormBody oldFormBody = (FormBody) sourceBody;
            for (int i = 0; i < oldFormBody.size(); i++) {
                globalParamMap.put(URLEncoder.encode(oldFormBody.name(i), "UTF-8"),
                        URLEncoder.encode(oldFormBody.value(i), "UTF-8"));
            }
        }
    }


    /**
     * Parts whose Content-Disposition has a filename are skipped. For the rest, the part body is
     * read as UTF-8 and URL-encoded, while the name is stored unencoded. A body with subtype
     * form-data that is not a MultipartBody fails the cast, and intercept then sends the request
     * unsigned.
     */
    private void injectMultipartEncryptBody(Request source, TreeMap<String, String> injectParamsMap) throws IOException {
        final Buffer buffer = new Buffer();
        if (source == null) {
            return;
        }
        if (source.body() == null) {
            return;
        }
        RequestBody sourceBody = source.body();
        MultipartBody multipartBody = (MultipartBody) sourceBody;
        for (MultipartBody.Part part : multipartBody.parts()) {
            if (part.headers() == null) {
                continue;
            }
            if (part.headers().values("Content-Disposition") == null) {
                continue;
            }
            if (part.headers().values("Content-Disposition").isEmpty()) {
                continue;
            }
            String partHeader = part.headers().values("Content-Disposition").get(0);
            Map<String, String> headerMap = parseContentDisposition(partHeader);
            Clog.d("EncryptBody", "part:" + part.body().toString());
            if (headerMap.containsKey("filename")) {
                //包含文件，不用加密
                continue;
            }
            if (headerMap.containsKey("name")) {
                String key = headerMap.get("name");
                // One buffer serves every part, and clearing it first means each value holds only
                // its own part's bytes.
                buffer.clear();
                if (part.body() != null) {
                    part.body().writeTo(buffer);
                }
                // A part with no body yields an empty value.
                String value = buffer.readString(Charset.forName("UTF-8"));
                String valueEncode = URLEncoder.encode(value, "UTF-8");
                injectParamsMap.put(key, valueEncode);
            }
        }

    }

    /**
     * 解析 Content-Disposition 中带引号的 key="value" 项，例如: form-data; name="file"; filename="a.apk"
     */
    private Map<String, String> parseContentDisposition(String partHeader) {
        Map<String, String> headMap = new HashMap();
        if (partHeader != null) {
            String[] headDataArray = partHeader.split(";");
            for (String headData : headDataArray) {
                if (headData == null) {
                    continue;
                }
                //判断一下是 a=b 的形式
                if (!headData.contains("=") || headData.startsWith("=")) {
                    continue;
                }
                // Entries need at least one character between the first and last quote. So name=""
                // and unquoted entries such as name=x are dropped, and so is an entry whose quoted
                // value contained ';' and was split apart.
                if (headData.indexOf("\"") < 0 || ((headData.indexOf("\"") + 1) >= headData.length()) || (headData.lastIndexOf("\"") >= headData.length()) || ((headData.indexOf("\"") + 1) >= headData.lastIndexOf("\""))) {
                    continue;
                }
                int indexOfEqual = headData.indexOf("=");
                String key = headData.substring(0, indexOfEqual);
                String value = headData.substring(headData.indexOf("\"") + 1, headData.lastIndexOf("\""));
                // Spaces are removed from the key, so " name" from the split becomes "name". The
                // value is everything between the first and last quote.
                headMap.put(key.replace(" ", ""), value);
            }
        }
        return headMap;
    }

    /**
     * Case-insensitive test that the encoded path ends in .apk: /files/App.APK matches while
     * /a.apk/info does not. Paths shorter than four characters never match.
     */
    private static boolean shouldSkipDecryptForBinaryDownload(Request request) {
        if (request == null || request.url() == null) {
            return false;
        }
        String path = request.url().encodedPath();
        if (path == null || path.length() < 4) {
            return false;
        }
        return path.regionMatches(true, path.length() - 4, ".apk", 0, 4);
    }


    /**
     * Creates one interceptor up front, and build() returns that same instance on every call.
     */
    public static class Builder {

        private ApiEncryptInterceptor interceptor;

        public Builder() {
            interceptor = new ApiEncryptInterceptor();
        }

        public ApiEncryptInterceptor build() {
            return interceptor;
        }
    }
}
