package com.garrelia.core.readers

import java.security.MessageDigest

/** A SHA-256 fingerprint of a list of value pairs, each value rounded to a half step. */
object MessageFingerprint {

    /** Hex digest of the pair count and every pair; null for an empty list. */
    fun fingerprint(column: List<Pair<Double, Double>>): String? {
        // An empty list has no fingerprint.
        if (column.isEmpty()) return null
        val parts = ArrayList<String>()
        // The pair count comes first. For example, [(1.24, 3.0)] is hashed as "1|1x3".
        parts.add(column.size.toString())
        for (h in column) {
            parts.add("${halfStep(h.first)}x${halfStep(h.second)}")
        }
        return MessageDigest.getInstance("SHA-256")
            .digest(parts.joinToString("|").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** Rounds to the nearest half, written without a decimal part when it is whole. */
    private fun halfStep(d: Double): String {
        // Math.round rounds halves up. For example, 1.25 becomes 1.5, and -1.25 becomes -1.
        val q = Math.round(d * 2).toDouble() / 2
        return if (q == Math.rint(q)) q.toLong().toString() else q.toString()
    }
}
