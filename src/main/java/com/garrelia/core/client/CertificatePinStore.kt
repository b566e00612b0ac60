package com.garrelia.core.client

import java.io.File
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

// Trust-on-first-use certificate pinning. A SHA-256 fingerprint of the server's leaf certificate is
// recorded per host in a small persistent file. When a pin exists for a server's host and the platform
// trust store rejects the presented certificate, the certificate is still trusted if its fingerprint
// matches the pin. Hosts without a recorded pin keep the normal trust-store behaviour.
object CertificatePinStore {
    // Pins are persisted to a small tab-separated file (one "host<TAB>fingerprint" line per pin).
    // The cache is initialised lazily from the file the first time pins are read, and written through
    // on every update.
    @Volatile
    private var cacheFile: File? = null

    @Volatile
    private var pins: Map<String, String>? = null

    /**
     * Clearing the cache makes the next read reload from the new file. With a null file, pins live
     * only in memory and start out empty.
     */
    fun setCacheFile(file: File?) {
        cacheFile = file
        pins = null
    }

    @Synchronized
    private fun loadPins(): Map<String, String> {
        // Once loaded, the in-memory map is returned without touching the file again.
        pins?.let { return it }
        // A null cache file or a missing file yields an empty map, so no host is pinned.
        val loaded = (cacheFile?.takeIf { it.isFile }?.readText() ?: "")
            .lines()
            .mapNotNull { line ->
                val parts = line.split('\t')
                // Lines without exactly one tab, or with an empty fingerprint, are skipped. This
                // includes the empty line after the final newline. For a repeated host, toMap
                // keeps the last line.
                if (parts.size == 2 && parts[1].isNotEmpty()) parts[0] to parts[1] else null
            }
            .toMap()
        pins = loaded
        return loaded
    }

    @Synchronized
    private fun savePins(updated: Map<String, String>) {
        // The memory cache is replaced before the write, so the change applies in this process
        // even if writing the file throws.
        pins = updated
        val file = cacheFile ?: return
        file.parentFile?.mkdirs()
        file.writeText(
            updated.entries.joinToString(separator = "") { (host, fp) -> "$host\t$fp\n" },
        )
    }

    /**
     * Uses the root locale so lowercasing does not depend on the device language.
     */
    private fun String.normalizeHost(): String = lowercase(Locale.ROOT)

    /** The recorded SHA-256 fingerprint for [host], or null if no pin is recorded for it. */
    fun getFingerprint(host: String): String? =
        loadPins()[host.normalizeHost()]?.ifEmpty { null }

    /** Forgets the pin for [host]. */
    fun removeFingerprint(host: String) {
        savePins(loadPins() - host.normalizeHost())
    }

    /** The host part of a URL, or "" if it can't be parsed. */
    fun extractHost(url: String): String = runCatching { URI(url).host }.getOrNull().orEmpty()

    /** SHA-256 fingerprint of [certificate]'s DER encoding, as a lowercase hex string. */
    fun fingerprintOf(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded)
            .joinToString("") { "%02x".format(it) }

    /** The platform default (system trust store) X509 trust manager, used as the un-pinned fallback. */
    private fun systemTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore initialises the factory with the platform default CA certificates.
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Returns [builder] configured to trust a recorded pin for [serverUrl]'s host, or [builder]
     * unchanged if no pin exists (so normal trust-store behaviour applies).
     */
    fun applyPinning(serverUrl: String, builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val host = extractHost(serverUrl)
        // An unparseable URL gives an empty host, which is treated as unpinned.
        val hasPin = host.isNotEmpty() && getFingerprint(host) != null
        if (!hasPin) return builder
        // The pin is looked up on every check rather than captured here, so removing it takes
        // effect for clients already built.
        val trustManager = PinningTrustManager(host, delegate = systemTrustManager())
        val sslContext = SSLContext.getInstance("TLS").apply {
            // Null key managers mean no client certificate is offered.
            init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        }
        // A failed hostname check is accepted only when the leaf certificate matches the pin.
        return builder
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .hostnameVerifier { hostname, session ->
                OkHostnameVerifier.verify(hostname, session) || trustManager.matchesPin(
                    runCatching { session.peerCertificates.firstOrNull() as? X509Certificate }.getOrNull(),
                )
            }
    }

    /**
     * Trusts the leaf certificate when the platform trust store rejects it but its SHA-256
     * fingerprint matches the pin recorded for [pinnedHost]; otherwise trusts like the platform default.
     */
    class PinningTrustManager(
        private val pinnedHost: String,
        private val delegate: X509TrustManager = systemTrustManager(),
    ) : X509TrustManager {

        /**
         * Only server certificates are subject to the pin. Client checks are passed through
         * unchanged.
         */
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            delegate.checkClientTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            try {
                delegate.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                // A null or empty chain rethrows the original trust-store failure.
                val leaf = chain?.firstOrNull() ?: throw e
                if (!matchesPin(leaf)) throw e
                // Pin matched: trust the certificate.
            }
        }

        /** True when [certificate]'s fingerprint matches the pin recorded for [pinnedHost]. */
        fun matchesPin(certificate: X509Certificate?): Boolean =
            certificate != null && getFingerprint(pinnedHost) == fingerprintOf(certificate)
    }
}
