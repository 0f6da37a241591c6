package com.talbera.network.okhttp.download.listener;

/**
 * Told, on the reading thread, how much of a response body has been read.
 */
public interface ResponseBodyProgressListener {

    /**
     * @param contentLength -1 when unknown
     * @param done          true once the body is read to its end
     */
    void onProgress(long bytesRead, long contentLength, boolean done);
}
