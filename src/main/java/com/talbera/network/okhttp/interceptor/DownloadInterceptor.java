/*
 * Wraps every non-null response body so that each read through its source reports three things to
 * one listener: the running byte total, the declared length and whether the end was reached. The
 * interceptor first lets the call proceed, then swaps in ProgressResponseBody around the original
 * body. Because that body builds its counting source once and reuses it, the total covers the
 * whole body however often source() is asked for.
 */
package com.talbera.network.okhttp.interceptor;

import com.talbera.network.okhttp.download.listener.ResponseBodyProgressListener;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports the reading of each response body to a {@link ResponseBodyProgressListener}.
 */
public class DownloadInterceptor implements Interceptor {

    private final ResponseBodyProgressListener listener;

    public DownloadInterceptor(ResponseBodyProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (body == null) {
            return response;
        }
        // Nothing is read here. Progress arrives only as the caller consumes the new body.
        return response.newBuilder().body(new ProgressResponseBody(body, listener)).build();
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody body;
        private final ResponseBodyProgressListener listener;
        private BufferedSource source;

        ProgressResponseBody(ResponseBody body, ResponseBodyProgressListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and cached, so repeated source() calls share one buffered stream and one
            // running total. A fresh wrapper would restart the count at zero.
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    private long totalBytesRead;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        // The end of the stream is -1, which must not be added to the total.
                        long bytesRead = super.read(sink, byteCount);
                        if (bytesRead != -1) {
                            totalBytesRead += bytesRead;
                        }
                        // Called on every read, including the final -1 read, where done is true
                        // and the total is unchanged. For example, if a 10000-byte body is read as
                        // 8192 and 1808 bytes, the listener gets (8192, 10000, false), then
                        // (10000, 10000, false), then (10000, 10000, true).
                        listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                        return bytesRead;
                    }
                });
            }
            return source;
        }
    }
}
