/*
 * Follows HTTP redirects inside an OkHttp interceptor by reissuing the request, up to a fixed
 * number of hops. Each hop must stay on https, and Authorization is dropped whenever the target
 * host differs from the first request's host.
 */
package com.garrelia.core.storage

import okhttp3.Interceptor
import okhttp3.Response

private const val MAX_REDIRECTS = 20

class RedirectInterceptor :
    Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val originalHost = request.url.host
        var response = chain.proceed(request)
        // Once the limit is used up, the last response is returned even if it is still a redirect.
        repeat(MAX_REDIRECTS) {
            if (response.code !in setOf(301, 302, 303, 307, 308)) {
                return response
            }
            val location = response.header("Location") ?: return response
            // A relative Location resolves against the current request URL; one that cannot be
            // parsed returns the redirect response unchanged.
            val redirect = request.url.resolve(location) ?: return response
            if (redirect.scheme != "https") {
                return response
            }
            val builder = request.newBuilder().url(redirect)
            if (redirect.host != originalHost) {
                builder.removeHeader("Authorization")
            }
            // A 303 always becomes a GET without a body, while 307 and 308 keep the method and
            // body.
            if (response.code == 303) {
                builder
                    .method("GET", null)
                    .removeHeader("Content-Type")
                    .removeHeader("Dropbox-API-Arg")
            } else if (response.code in 301 until 303 &&
                request.method != "GET" &&
                request.method != "HEAD"
            ) {
                // 301/302 on a non-GET/HEAD request is followed as a GET without a body
                builder
                    .method("GET", null)
                    .removeHeader("Content-Type")
                    .removeHeader("Dropbox-API-Arg")
            }
            // The previous response is closed before the next proceed so its connection is
            // released.
            response.close()
            request = builder.build()
            response = chain.proceed(request)
        }
        return response
    }
}
