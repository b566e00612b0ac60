package com.garrelia.core.readers

import java.text.Normalizer
import java.util.Locale

/** Accent-insensitive substring matching: strips combining marks after
 * NFD decomposition and lowercases both sides. */
object AccentInsensitiveMatcher {
    /** True when [text] contains [query] ignoring diacritics and case. An empty
     * (blank) query always matches. */
    fun matches(text: String, query: String): Boolean {
        // Only the query is trimmed, so " café " matches "Cafe au lait".
        val needle = strip(query.trim())
        return needle.isEmpty() || strip(text).contains(needle)
    }

    private fun strip(s: String): String {
        val decomposed = Normalizer.normalize(s, Normalizer.Form.NFD)
        // Locale.ROOT keeps lowercasing independent of the device locale.
        return decomposed.replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
    }
}
