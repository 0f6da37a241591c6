package com.talbera.network.okhttp.cookie;

import okhttp3.CookieJar;

/**
 * The cookie jar type {@link PersistentCookieJar} implements.
 */
public interface ClearableCookieJar extends CookieJar {
}
