package com.garrelia.core.reader

import java.util.Locale

/** Normalize assorted language tags (ISO 639-2, ISO 639-1, BCP-47 locale tags)
 * to a clean ISO 639-1 code so lookups can be made against other code sets.
 *
 * Three-letter codes not in the bibliographic table are resolved through a map
 * built from `Locale.getISOLanguages()` and each language's ISO3 code.
 */
object LanguageCodes {
  /** Bibliographic ISO 639-2 codes → ISO 639-1, which the JVM's ISO3 table
   * does not cover. */
  private val iso3ToIso1: Map<String, String> = mapOf(
    "ger" to "de", "fre" to "fr", "chi" to "zh", "dut" to "nl",
    "cze" to "cs", "gre" to "el", "rum" to "ro", "slo" to "sk",
    "alb" to "sq", "arm" to "hy", "baq" to "eu", "per" to "fa",
    "may" to "ms", "wel" to "cy", "ice" to "is", "mac" to "mk",
    "geo" to "ka", "tib" to "bo", "bur" to "my", "mao" to "mi",
  )

  /** Codes with no language identity. */
  private val ignoredCodes: Set<String> = setOf("und", "mul", "zxx", "mis")

  /** Legacy 2-letter codes mapped to their current form. */
  private val legacyCodes: Map<String, String> = mapOf("iw" to "he", "in" to "id", "ji" to "yi")

  /**
   * Built lazily, so the locale scan runs only on the first 3-letter code missing from the
   * bibliographic table.
   */
  private val iso3Map: Map<String, String> by lazy { buildIso3Map() }

  private fun firstSubtag(tag: String?): String? {
    val t = tag?.trim() ?: return null
    // "en_US" and "en-US" both give "en"; a blank tag or one starting with a separator gives null.
    return t.split('-', '_').firstOrNull()?.lowercase()?.takeIf { it.isNotEmpty() }
  }

  fun toIso1(tag: String?): String? {
    val sub = firstSubtag(tag) ?: return null
    if (sub in ignoredCodes) return null
    return when (sub.length) {
      2 -> legacyCodes[sub] ?: sub
      // The bibliographic table is checked first; an unknown 3-letter code gives null here.
      3 -> iso3ToIso1[sub] ?: iso3Map[sub]
      else -> null
    }
  }

  /** Normalize to ISO 639-1, or just the lowercased subtag when it can't be mapped. */
  fun normalize(tag: String?): String? {
    val sub = firstSubtag(tag) ?: return null
    if (sub in ignoredCodes) return null
    return toIso1(sub) ?: sub
  }

  /** Normalize the language subtag of a full tag (e.g. "eng-US" → "en-US"). */
  fun normalizeTag(tag: String?): String? {
    val t = tag?.trim() ?: return null
    val sub = t.split('-', '_').firstOrNull()?.lowercase() ?: return null
    if (sub.isEmpty() || sub in ignoredCodes) return null
    // An unmappable subtag returns the trimmed tag unchanged, not lowercased.
    val rep = toIso1(sub) ?: return t
    // Keeps the original suffix and separator, e.g. "eng_US" → "en_US".
    return rep + t.substring(sub.length)
  }

  private fun buildIso3Map(): Map<String, String> {
    val map = HashMap<String, String>()
    for (lang in Locale.getISOLanguages()) {
      // Languages whose ISO3 lookup throws are skipped.
      val iso3 = runCatching { Locale(lang).isO3Language }.getOrNull() ?: continue
      if (iso3.isNotEmpty()) {
        val rep = legacyCodes[lang] ?: lang
        // The first 2-letter code seen for an ISO3 code wins.
        map.putIfAbsent(iso3.lowercase(), rep)
      }
    }
    return map
  }
}
