package com.garrelia.core.readers

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The unlock rules: a token counts only when its signature verifies against the key it names,
 * and without a token only the offline grace after the last confirmation holds.
 *
 * The tokens are signed with a key pair made for the test and handed to the verifier as its key
 * set; the app's own key set is never used to sign anything.
 */
class DeviceUnlockVerifierTest {
    private val now: Instant = Instant.parse("2024-05-01T12:00:00Z")
    private val pair: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val other: KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val keys = mapOf("t1" to rawKey(pair))

    private fun rawKey(keys: KeyPair): String =
        Base64.getEncoder().encodeToString(keys.public.encoded.takeLast(32).toByteArray())

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun signed(typ: String, payload: String, signer: KeyPair = pair): String {
        val body = b64(payload.toByteArray())
        val signature = Signature.getInstance("Ed25519").run {
            initSign(signer.private)
            update("$typ.$body".toByteArray(Charsets.US_ASCII))
            sign()
        }
        return "$typ.$body.${b64(signature)}"
    }

    private val checkedAt = now.epochSecond - 3600
    private val goodUntil = now.epochSecond + 86_400

    private fun attestation(signer: KeyPair = pair, device: String = "dev-1", revoked: Boolean = false) = signed(
        "cra1",
        """{"kid":"t1","kind":"device","code":"C-1","device":"$device","valid":true,"revoked":$revoked,""" +
            """"claimed":false,"checkedAt":$checkedAt,"goodUntil":$goodUntil}""",
        signer,
    )

    private fun unlock(attestation: String?, token: String = signed("crt2", """{"kid":"t1","c":"C-1","d":"dev-1"}""")) =
        DeviceUnlock(token = token, code = "C-1", attestation = attestation, heardAt = null, redeemedAt = null)

    @Test
    fun `a device unlock counts only while both signed tokens verify and agree`() {
        assertTrue(DeviceUnlockVerifier.isDeviceUnlocked(unlock(attestation()), "dev-1", now, keys, offlineAllowed = false))
        // Another device, a revoked code, or a time past goodUntil each refuse it.
        assertFalse(DeviceUnlockVerifier.isDeviceUnlocked(unlock(attestation()), "dev-2", now, keys, offlineAllowed = false))
        assertFalse(DeviceUnlockVerifier.isDeviceUnlocked(unlock(attestation(revoked = true)), "dev-1", now, keys, offlineAllowed = false))
        assertFalse(DeviceUnlockVerifier.isDeviceUnlocked(unlock(attestation()), "dev-1", now.plus(Duration.ofDays(2)), keys, offlineAllowed = false))
    }

    @Test
    fun `a token whose signature does not verify is refused`() {
        val good = attestation()
        // One changed byte in the signature.
        val sig = Base64.getUrlDecoder().decode(good.substringAfterLast('.'))
        sig[5] = (sig[5].toInt() xor 1).toByte()
        val tampered = good.substringBeforeLast('.') + "." + b64(sig)
        assertFalse(DeviceUnlockVerifier.isDeviceUnlocked(unlock(tampered), "dev-1", now, keys, offlineAllowed = false))
        // The payload changed after signing: the signature no longer covers it.
        val parts = good.split('.')
        val forged = parts[0] + "." + b64(String(Base64.getUrlDecoder().decode(parts[1])).replace("dev-1", "dev-9").toByteArray()) + "." + parts[2]
        assertFalse(DeviceUnlockVerifier.isDeviceUnlocked(unlock(forged), "dev-9", now, keys, offlineAllowed = false))
        // Signed with another key under the same key id.
        assertFalse(DeviceUnlockVerifier.isDeviceUnlocked(unlock(attestation(signer = other)), "dev-1", now, keys, offlineAllowed = false))
        // A token signed with any key but the app's own is refused by the app's key set.
        assertFalse(DeviceUnlockVerifier.isDeviceUnlocked(unlock(attestation()), "dev-1", now))
        assertNull(DeviceUnlockVerifier.parseToken(tampered, "cra1", keys))
    }

    @Test
    fun `a token naming an unknown key or of the wrong type is refused`() {
        val unknownKid = signed("cra1", """{"kid":"zz","kind":"account","account":7,"unlocked":true,"checkedAt":$checkedAt,"goodUntil":$goodUntil}""")
        assertNull(DeviceUnlockVerifier.parseToken(unknownKid, "cra1", keys))
        val account = signed("cra1", """{"kid":"t1","kind":"account","account":7,"unlocked":true,"checkedAt":$checkedAt,"goodUntil":$goodUntil}""")
        assertTrue(DeviceUnlockVerifier.isAccountUnlocked(7, account, null, now, keys, offlineAllowed = false))
        assertFalse(DeviceUnlockVerifier.isAccountUnlocked(8, account, null, now, keys, offlineAllowed = false))
        // The same payload presented as another token type.
        assertNull(DeviceUnlockVerifier.parseToken(account.replaceFirst("cra1", "crt2"), "crt2", keys))
    }

    @Test
    fun `without a token only the grace window after the last confirmation holds`() {
        val heard = now.minus(Duration.ofDays(10))
        val noToken = DeviceUnlock(token = "", code = "C-1", heardAt = heard.toString())
        assertTrue(DeviceUnlockVerifier.isDeviceUnlocked(noToken, "dev-1", now, keys, offlineAllowed = false))
        // Thirty days after the confirmation is the last second of grace.
        assertTrue(DeviceUnlockVerifier.isWithinGrace(heard, heard.plusSeconds(30L * 86_400), offlineAllowed = false))
        assertFalse(DeviceUnlockVerifier.isWithinGrace(heard, heard.plusSeconds(30L * 86_400 + 1), offlineAllowed = false))
        // A confirmation more than a day in the future does not count.
        assertFalse(DeviceUnlockVerifier.isWithinGrace(now.plus(Duration.ofDays(2)), now, offlineAllowed = false))
        // With offlineAllowed set, as the app sets it at start, there is no grace at all.
        assertFalse(DeviceUnlockVerifier.isDeviceUnlocked(noToken, "dev-1", now, keys, offlineAllowed = true))
        assertFalse(DeviceUnlockVerifier.isAccountUnlocked(7, null, now.toEpochMilli(), now, keys, offlineAllowed = true))
        assertFalse(DeviceUnlockVerifier.isWithinGrace(null, now, offlineAllowed = false))
    }

    @Test
    fun `a copy the integrity check cannot verify stays unverified and gets no stored supporter`() {
        IntegrityChecker.verify()
        // The tests run from loose classes, which carry no signature.
        assertFalse(IntegrityChecker.isVerified)
        val account = signed("cra1", """{"kid":"t1","kind":"account","account":7,"unlocked":true,"checkedAt":$checkedAt,"goodUntil":$goodUntil}""")
        val memory = PlaceSyncMemory(supporter = 7, supporterAttestation = account, supporterHeardAt = now.toEpochMilli())
        assertFalse(memory.shouldSync(7, null, now, keys))
        assertTrue(memory.shouldSync(7, null, now, keys, allowSupporter = true))
        // Only a full 64-digit hash of the given bytes matches.
        val bytes = "abc".toByteArray()
        val hash = IntegrityChecker.sha256Hex(bytes)
        assertTrue(IntegrityChecker.matchesAnyHash(listOf(bytes), hash.uppercase().chunked(8).joinToString(" ")))
        assertFalse(IntegrityChecker.matchesAnyHash(listOf(bytes), hash.take(63)))
    }

    @Test
    fun `support allows sync only with a verifying attestation`() {
        val account = signed("cra1", """{"kid":"t1","kind":"account","account":7,"unlocked":true,"checkedAt":$checkedAt,"goodUntil":$goodUntil}""")
        val support = OwnSupport(lifetime = true, attestation = account)
        assertEquals(true, SupportGate.canSync(7, support, null, now, keys, offlineAllowed = true))
        val sig = Base64.getUrlDecoder().decode(account.substringAfterLast('.'))
        sig[0] = (sig[0].toInt() xor 1).toByte()
        val tampered = account.substringBeforeLast('.') + "." + b64(sig)
        assertEquals(false, SupportGate.canSync(7, support.copy(attestation = tampered), null, now, keys, offlineAllowed = true))
        // A lock without lifetime or unlock means no support, before any token is read.
        assertEquals(false, SupportGate.canSync(7, OwnSupport(lockedAt = "2024-01-01T00:00:00Z", attestation = account), null, now, keys))
        assertNull(SupportGate.canSync(7, null, null, now, keys))
    }
}
