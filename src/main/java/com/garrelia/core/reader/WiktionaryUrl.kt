package com.garrelia.core.reader

import java.net.URLEncoder

/** Build the Wiktionary URL for a word, in the appropriate language subdomain.
 *
 * Language is normalized through `LanguageCodes` (2- or 3-letter, mapped to
 * ISO 639-1) before being used as the subdomain; falls back to en.wiktionary.org
 * if nothing is usable.
 */
object WiktionaryUrl {
  fun buildUrl(word: String, languageTag: String?): String? {
    val w = word.trim()
    if (w.isEmpty()) return null
    // Only plain ASCII letters may form the subdomain, so a tag can't redirect the host.
    val primary = LanguageCodes.normalize(languageTag)?.takeIf { code -> code.all { it in 'a'..'z' } } ?: "en"
    // URLEncoder turns spaces into "+", which a path would keep literally, e.g. "ice cream" →
    // "ice%20cream".
    val encoded = URLEncoder.encode(w, "UTF-8").replace("+", "%20")
    return "https://$primary.wiktionary.org/wiki/$encoded"
  }
}
