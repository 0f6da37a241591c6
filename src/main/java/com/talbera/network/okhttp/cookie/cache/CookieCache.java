package com.talbera.network.okhttp.cookie.cache;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * The in-memory cookie store; its iterator supports remove.
 */
public interface CookieCache extends Iterable<Cookie> {

    /**
     * Adds the cookies, each replacing a cached one with the same identity.
     */
    void addAll(Collection<Cookie> cookies);
}
