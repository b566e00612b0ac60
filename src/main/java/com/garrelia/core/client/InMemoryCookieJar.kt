/*
 * Keeps an OkHttp client's cookies in memory only, keyed by domain, path and name, so a later
 * cookie with the same key replaces the earlier one.
 */
package com.garrelia.core.client

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class InMemoryCookieJar : CookieJar {
    private val cookies = mutableMapOf<String, Cookie>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, newCookies: List<Cookie>) {
        for (cookie in newCookies) {
            val key = "${cookie.domain}|${cookie.path}|${cookie.name}"
            cookies[key] = cookie
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are purged on each load, before the rest are matched against the request
        // URL.
        cookies.values.removeAll { isExpired(now, it) }
        return cookies.values.filter { it.matches(url) }
    }

    private fun isExpired(now: Long, cookie: Cookie): Boolean {
        return cookie.expiresAt < now
    }
}
