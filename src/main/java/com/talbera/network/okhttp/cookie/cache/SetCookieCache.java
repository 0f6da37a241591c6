/*
 * Keeps cookies in a HashSet of IdentifiableCookie wrappers, whose equality decides which cookies
 * replace each other. It hands out plain Cookie objects. Its iterator passes remove through to the
 * set, so a caller can drop cookies while iterating.
 */
package com.talbera.network.okhttp.cookie.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Cookie;

public class SetCookieCache implements CookieCache {

    private final Set<IdentifiableCookie> cookies = new HashSet<>();

    @Override
    public void addAll(Collection<Cookie> newCookies) {
        // Remove first: add alone would keep the old cookie, which equals the new one.
        for (IdentifiableCookie cookie : IdentifiableCookie.wrapAll(newCookies)) {
            cookies.remove(cookie);
            cookies.add(cookie);
        }
    }

    @Override
    public Iterator<Cookie> iterator() {
        // Each call wraps a new iterator of the set; calling addAll during iteration makes
        // HashSet's fail-fast iterator throw ConcurrentModificationException.
        final Iterator<IdentifiableCookie> iterator = cookies.iterator();
        return new Iterator<Cookie>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public Cookie next() {
                return iterator.next().getCookie();
            }

            @Override
            public void remove() {
                // Removes the wrapper from the set, so the cookie is gone from later iterations
                // too.
                iterator.remove();
            }
        };
    }
}
