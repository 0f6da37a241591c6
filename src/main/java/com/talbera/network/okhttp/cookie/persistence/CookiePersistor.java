package com.talbera.network.okhttp.cookie.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Stores persistent cookies across process restarts.
 */
public interface CookiePersistor {

    List<Cookie> loadAll();

    /**
     * Saves the cookies, each replacing a stored one with the same identity.
     */
    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);
}
