/*
 * Holds the header map for a signed request; the getter and setter hand over the same map
 * reference without copying it.
 */
package com.talbera.basic.data.http.encrypt;

import java.util.Map;

/**
 * The headers that sign a request.
 */
public class EncryptBean {
    private Map<String, String> headerMap;

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }
}
