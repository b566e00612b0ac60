package com.garrelia.core.readers

/**
 * Joins (name, number) pairs as name@number, and hashes cover bytes into the hex content hash
 * that keys a cover.
 */
object CoverHasher {
    /**
     * Order is kept: ("a",1),("b",2) gives "a@1,b@2".
     */
    fun joinEntries(entries: List<Pair<String, Long>>): String =
        entries.joinToString(",") { "${it.first}@${it.second}" }

    /**
     * Lowercase hex, two digits per byte, so the key is always 64 characters.
     */
    fun sha256Hex(data: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(data)
            .joinToString("") { "%02x".format(it) }
}
