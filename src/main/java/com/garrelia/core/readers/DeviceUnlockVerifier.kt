package com.garrelia.core.readers

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Verifies device and account unlocks. A stored token is honoured only after its signature
 * verifies against a known key; without a token, an offline grace window measured from the last
 * confirmation applies.
 *
 * All times are compared in epoch seconds.
 */
object DeviceUnlockVerifier {

    /** Signature verification keys, by key id. */
    val KEYS: Map<String, String> = mapOf(
        "k1" to "LPIpaPlBq/FDVSYr0RZ/0Iss7OlUlm6PFO7Ly6ANZSw=",
    )

    /** When set, the offline grace window is not honoured. */
    @Volatile
    var offlineAllowed: Boolean = false

    /**
     * Parse and signature-validate a token of the form `typ.payload.signature`, returning its
     * payload, or null when it is unusable. The first part must equal [typ], the payload's `kid`
     * must name a key in [keys], and the signature over `typ.payload` must verify with that key.
     * Results are cached.
     */
    fun parseToken(token: String?, typ: String, keys: Map<String, String>): JsonObject? {
        if (token == null || token.length > 2000) return null
        val memoKey = Triple(token, typ, keys)
        synchronized(parsedTokenCache) {
            if (parsedTokenCache.containsKey(memoKey)) return parsedTokenCache[memoKey]
        }
        val parsed = verifyToken(token, typ, keys)
        synchronized(parsedTokenCache) { parsedTokenCache[memoKey] = parsed }
        return parsed
    }

    private fun verifyToken(token: String, typ: String, keys: Map<String, String>): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || parts[0] != typ) return null
        return try {
            val header = (ReadersClient.json.parseToJsonElement(parts[1].base64UrlDecode().decodeToString()) as? JsonObject) ?: return null
            val kid = (header["kid"] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            val key = keys[kid]?.let { java.util.Base64.getDecoder().decode(it) } ?: return null
            val signed = "$typ.${parts[1]}".toByteArray(Charsets.US_ASCII)
            if (!Ed25519Verifier.verify(key, signed, parts[2].base64UrlDecode())) return null
            header
        } catch (t: Throwable) {
            null
        }
    }

    // Least-recently-used cache of parse results, capped at 64 entries.
    private val parsedTokenCache = object : LinkedHashMap<Triple<String, String, Map<String, String>>, JsonObject?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Triple<String, String, Map<String, String>>, JsonObject?>): Boolean = size > 64
    }

    fun String.base64UrlDecode(): ByteArray =
        java.util.Base64.getUrlDecoder().decode(this)

    /** SHA-256 of a device id, as hex truncated to 40 chars. */
    fun deviceHash(id: String): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("cr-device|$id".toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }.take(40)
    }

    fun JsonObject.str(key: String): String? = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content
    fun JsonObject.bool(key: String): Boolean? = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
    fun JsonObject.long(key: String): Long? = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    // A token is valid from one day before its `checkedAt` until its `goodUntil`.
    fun isWithinTokenWindow(body: JsonObject, now: Instant): Boolean {
        val checkedAt = body.long("checkedAt") ?: return false
        val goodUntil = body.long("goodUntil") ?: return false
        val t = now.epochSecond
        return t >= checkedAt - 86_400 && t <= goodUntil
    }

    // Offline grace: thirty days after the last confirmation.
    private const val GRACE_SECONDS = 30L * 86_400

    // Without a token, access is allowed from one day before the last confirmation until the grace
    // ends, unless the grace is disabled.
    fun isWithinGrace(pingedAt: Instant?, now: Instant, offlineAllowed: Boolean): Boolean {
        if (!offlineAllowed && pingedAt != null) {
            val t = now.epochSecond
            return t >= pingedAt.epochSecond - 86_400 && t <= pingedAt.epochSecond + GRACE_SECONDS
        }
        return false
    }

    fun isDeviceUnlocked(
        unlock: DeviceUnlock,
        currentDevice: String?,
        now: Instant,
        keys: Map<String, String> = KEYS,
        offlineAllowed: Boolean = this.offlineAllowed,
    ): Boolean {
        val attestation = unlock.attestation
        if (attestation == null) {
            val since = unlock.heardAt ?: unlock.redeemedAt
            return isWithinGrace(parseInstant(since), now, offlineAllowed)
        }
        val device = currentDevice ?: return false
        val att = parseToken(attestation, "cra1", keys) ?: return false
        if (att.str("kind") != "device" || att.str("code") != unlock.code) return false
        if (att.str("device") != device) return false
        if (att.bool("valid") != true || att.bool("revoked") != false
            || att.bool("claimed") != false
            || att.bool("moved") == true
        ) return false
        if (!isWithinTokenWindow(att, now)) return false
        val tk = parseToken(unlock.token, "crt2", keys) ?: return false
        return tk.str("c") == unlock.code && tk.str("d") == device
    }

    fun isAccountUnlocked(
        accountId: Int, accountToken: String?, lastConfirmedMillis: Long?,
        now: Instant, keys: Map<String, String> = KEYS,
        offlineAllowed: Boolean = this.offlineAllowed,
    ): Boolean {
        if (accountToken == null) {
            val since = lastConfirmedMillis?.let(Instant::ofEpochMilli)
            return isWithinGrace(since, now, offlineAllowed)
        }
        val tk = parseToken(accountToken, "cra1", keys) ?: return false
        if (tk.str("kind") != "account" || tk.long("account") != accountId.toLong()) return false
        return tk.bool("unlocked") == true && isWithinTokenWindow(tk, now)
    }

    // Without a token, the stored licence flag counts only while the grace is not disabled.
    fun isLicensedAccount(
        accountId: Int?,
        isLicensed: Boolean,
        accountToken: String?,
        now: Instant,
        keys: Map<String, String> = KEYS,
        offlineAllowed: Boolean = this.offlineAllowed,
    ): Boolean {
        if (accountToken == null) {
            return isLicensed && !offlineAllowed
        }
        val tk = parseToken(accountToken, "cra1", keys) ?: return false
        if (tk.str("kind") != "account" || accountId == null || tk.long("account") != accountId.toLong()) return false
        return isLicensed && tk.bool("unlocked") == true && isWithinTokenWindow(tk, now)
    }

    /** ISO instant text to Instant, or null when absent or unparseable. */
    private fun parseInstant(string: String?): Instant? = runCatching { Instant.parse(string) }.getOrNull()
}
