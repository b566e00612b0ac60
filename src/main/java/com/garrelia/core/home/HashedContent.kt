/*
 * Pairs a language with raw bytes and lazily hashes the bytes once.
 */
package com.garrelia.core.home

import java.security.MessageDigest

class HashedContent(val language: String, val bytes: ByteArray) {
    /** Lowercase-hex SHA-256 of [bytes]. */
    val hash: String by lazy {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
        // Each byte becomes exactly two hex digits, keeping leading zeros.
        digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
