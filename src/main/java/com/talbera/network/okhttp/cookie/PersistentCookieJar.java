/*
 * Keeps every cookie in an in-memory cache and writes the persistent ones to a persistor. The
 * constructor seeds the cache from storage. Responses add cookies to both stores. Requests return
 * the unexpired cookies that match the URL, purging expired ones from both stores.
 */
package com.talbera.network.okhttp.cookie;

import com.talbera.network.okhttp.cookie.cache.CookieCache;
import com.talbera.network.okhttp.cookie.persistence.CookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * @Description 自带session实现的
 */
public class PersistentCookieJar implements ClearableCookieJar {

  private CookieCache sessionCache;
  private CookiePersistor persistor;

  public PersistentCookieJar(CookieCache cache, CookiePersistor persistor) {
    this.sessionCache = cache;
    this.persistor = persistor;

    // Restores cookies saved earlier, so constructing a jar reads storage.
    sessionCache.addAll(persistor.loadAll());
  }

  @Override
  public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
    sessionCache.addAll(cookies);
    // Session cookies, which have no expiry, go only to the cache and last as long as this jar.
    persistor.saveAll(filterPersistent(cookies));
  }

  @Override
  public synchronized List<Cookie> loadForRequest(HttpUrl url) {
    List<Cookie> expired = new ArrayList<>();
    List<Cookie> validCookies = new ArrayList<>();
    for (Iterator<Cookie> it = sessionCache.iterator(); it.hasNext(); ) {
      Cookie currentCookie = it.next();
      if (isExpired(currentCookie)) {
        expired.add(currentCookie);
        // Removed through the iterator so the cache is not modified outside the iteration.
        it.remove();
      } else if (currentCookie.matches(url)) {
        validCookies.add(currentCookie);
      }
    }

    // Keeps storage in step with the cache; this is called even when nothing expired.
    persistor.removeAll(expired);

    return validCookies;
  }

  private static List<Cookie> filterPersistent(List<Cookie> cookies) {
    List<Cookie> persistentCookies = new ArrayList<>();
    for (Cookie cookie : cookies) {
      if (cookie.persistent()) {
        persistentCookies.add(cookie);
      }
    }
    return persistentCookies;
  }

  private static boolean isExpired(Cookie cookie) {
    // expiresAt is in epoch milliseconds; the strict comparison means a cookie expiring at exactly
    // this instant still counts as valid.
    return cookie.expiresAt() < System.currentTimeMillis();
  }

}
