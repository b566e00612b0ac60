package com.garrelia.core.readers

/** Normalizes a license key to the canonical `CR-XXXX-XXXX-XXXX` form, or null when it is not one. */
object LicenseKeyFormatter {
    private val KEY_PATTERN = Regex("""^CR-[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{4}-[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{4}-[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{4}$""")

    fun normalize(key: String): String? {
        val compact = key.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
            .let {
                if (it.length == 14 && it.startsWith("CR")) it.drop(2)
                else it
            }
        if (compact.length != 12) return null
        val canonical = "CR-${compact.substring(0, 4)}-${compact.substring(4, 8)}-${compact.substring(8, 12)}"
        return canonical.takeIf { it.matches(KEY_PATTERN) }
    }
}
