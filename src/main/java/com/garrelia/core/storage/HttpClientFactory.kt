package com.garrelia.core.storage

import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Builds the OkHttp client: OkHttp itself follows no redirects, no cookies
 * are kept between requests and nothing is cached. [RedirectInterceptor] is
 * added first, the given interceptors after it.
 */
object HttpClientFactory {
    /**
     * OkHttp's own redirects are off, so RedirectInterceptor, added first, alone handles them.
     * Interceptors run in the order they are added.
     */
    fun buildClient(interceptors: List<Interceptor> = emptyList()): OkHttpClient =
        OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .cache(null)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(RedirectInterceptor())
            .apply { interceptors.forEach { addInterceptor(it) } }
            .build()
}
