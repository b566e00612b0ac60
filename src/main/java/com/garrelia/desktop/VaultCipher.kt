package com.garrelia.desktop

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM helpers. The key is the SHA-256 of a prefixed first value, and the
 * second value is bound to the ciphertext as associated data.
 */
internal object VaultCipher {
    /**
     * The prefix feeds the key derivation; changing it makes every existing payload undecryptable.
     */
    private const val KEY_INFO_PREFIX = "cr-machine-vault|"
    private const val GCM_TAG_LENGTH_BITS = 128
    private const val GCM_IV_LENGTH = 12

    private fun createCipher(
        mode: Int,
        appInstanceId: String,
        machineId: String,
        iv: ByteArray,
    ): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val info = "$KEY_INFO_PREFIX$appInstanceId"
        val digest = MessageDigest.getInstance("SHA-256")
        val infoBytes = info.toByteArray(Charsets.UTF_8)
        // The 32-byte SHA-256 digest gives an AES-256 key that depends only on appInstanceId.
        val keyBytes = digest.digest(infoBytes)
        cipher.init(mode, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        // The machineId is not part of the key. A different machineId at decrypt time fails the
        // tag check.
        cipher.updateAAD(machineId.toByteArray(Charsets.UTF_8))
        return cipher
    }

    /**
     * Encrypts [plain] with a fresh 12-byte IV and returns a `m1.<base64url>`
     * string (iv || ciphertext || tag).
     */
    fun encrypt(appInstanceId: String, machineId: String, plain: String): String {
        val iv = ByteArray(GCM_IV_LENGTH)
        // The same key is reused across calls, so every message needs a new random IV.
        SecureRandom().nextBytes(iv)
        val cipher = createCipher(Cipher.ENCRYPT_MODE, appInstanceId, machineId, iv)
        val encryptedBytes = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // Example: a 5-byte plaintext gives 12 + 5 + 16 = 33 bytes, which is 44 base64url
        // characters.
        val combined = iv + encryptedBytes
        return "m1." + Base64.getUrlEncoder().withoutPadding().encodeToString(combined)
    }

    /** Reverses [encrypt], returning null on any format / integrity failure or an empty result. */
    fun decrypt(appInstanceId: String, machineId: String, payload: String?): String? {
        if (payload == null || !payload.startsWith("m1.")) return null
        return try {
            val raw = Base64.getUrlDecoder().decode(payload.removePrefix("m1."))
            // Exactly 28 bytes would be an empty plaintext, which is rejected anyway.
            if (raw.size <= GCM_IV_LENGTH + 16) return null // min 12 IV + 16 tag
            val iv = raw.copyOfRange(0, GCM_IV_LENGTH)
            val cipher = createCipher(Cipher.DECRYPT_MODE, appInstanceId, machineId, iv)
            String(cipher.doFinal(raw, GCM_IV_LENGTH, raw.size - GCM_IV_LENGTH), Charsets.UTF_8)
        } catch (e: Throwable) {
            // Bad base64, a wrong key or AAD, and tampering all map to null.
            null
        }?.takeIf { it.isNotEmpty() }
    }
}
