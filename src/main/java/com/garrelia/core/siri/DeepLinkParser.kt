/*
 * Turns a calibrewebreader deep-link URL into a SpokenCommand. It returns null when the scheme
 * doesn't match or a book link has no id. parse splits the URL into host and query,
 * percent-decodes each key and value with decodeUrlComponent, and picks a command by host. It
 * hands the listen host to parseListen and feature names to parseFeature. Any other host,
 * including an empty one, opens the app, and nothing is kept between calls.
 */
package com.garrelia.core.siri

import java.io.ByteArrayOutputStream

/**
 * Parses calibrewebreader: deep links into spoken commands.
 */
object DeepLinkParser {

    fun parse(url: String): SpokenCommand? {
        val scheme = "calibrewebreader:"
        // The scheme match ignores case, so "CalibreWebReader:book" is accepted.
        if (!url.startsWith(scheme, ignoreCase = true)) return null

        // Everything after the scheme, tolerating both
        // calibrewebreader://book?... and calibrewebreader:book?... forms.
        val remainder = url.substring(scheme.length).removePrefix("//")
        val host = remainder.substringBefore('?').substringBefore('/').lowercase()
        val query = remainder.substringAfter('?', missingDelimiterValue = "")
        val params = query.split('&')
            .filter { it.isNotEmpty() }
            .associate {
                // If a key repeats, associate keeps the last value, so "id=1&id=2" yields id "2".
                decodeUrlComponent(it.substringBefore('=')) to
                    decodeUrlComponent(it.substringAfter('=', missingDelimiterValue = ""))
            }
        val q = params["q"]?.trim().orEmpty()

        return when (host) {
            "book" -> {
                val id = params["id"]
                when {
                    // A missing or empty id rejects the whole link rather than falling back to
                    // opening the app.
                    id.isNullOrEmpty() -> null
                    params["listen"] == "1" -> SpokenCommand.Listen(id)
                    else -> SpokenCommand.Read(id)
                }
            }
            "continue" -> when {
                // Listen is checked before aloud, so a link with both flags set continues
                // listening.
                params["listen"] == "1" -> SpokenCommand.ContinueListening
                params["aloud"] == "1" -> SpokenCommand.ContinueReadingAloud
                else -> SpokenCommand.ContinueReading
            }
            "read" -> if (q.isEmpty()) SpokenCommand.ContinueReading else SpokenCommand.FindToRead(q)
            "listen" -> parseListen(q)
            "aloud" -> if (q.isEmpty()) SpokenCommand.ContinueReadingAloud
                          else SpokenCommand.FindToReadAloud(q)
            "feature" -> parseFeature(params["name"])
            "" -> SpokenCommand.OpenApp
            else -> SpokenCommand.OpenApp
        }
    }

    /**
     * An empty query continues listening; otherwise the query names a book
     * to find and listen to.
     */
    fun parseListen(query: String?): SpokenCommand {
        val q = query?.trim().orEmpty()
        return if (q.isEmpty()) SpokenCommand.ContinueListening
               else SpokenCommand.FindToListen(q)
    }

    /** Maps a spoken feature name to the matching command. */
    fun parseFeature(name: String?): SpokenCommand {
        val n = name?.lowercase()?.trim().orEmpty()
        return when {
            // The order of checks matters here: "listen to audiobook aloud" matches aloud first,
            // and "audiobook" is caught by the listen check before the "book" test can see it.
            n.contains("aloud") || n.contains("out loud") || n.contains("read to me") ->
                SpokenCommand.ContinueReadingAloud
            n.contains("listen") || n.contains("audiobook") -> SpokenCommand.ContinueListening
            n.contains("reading") || n.contains("book") -> SpokenCommand.ContinueReading
            else -> SpokenCommand.OpenApp
        }
    }

    /** Minimal percent-decoding; escapes that are not valid hex are kept as written. */
    fun decodeUrlComponent(s: String): String {
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // The escape is decoded only when two characters follow the '%'.
            if (c == '%' && i + 2 < s.length + 0 && i + 2 <= s.length - 1 + 1) {
                val hex = s.substring(i + 1, i + 3)
                val code = hex.toIntOrNull(16)
                if (code != null) {
                    // Each escape writes a single byte, so "%C3%A9" gathers two bytes that decode
                    // together as one character at the end.
                    bytes.write(code)
                    i += 3
                    continue
                }
            }
            // Plain characters are written as UTF-8 bytes so they can sit beside the bytes written
            // from escapes.
            bytes.write(c.toString().toByteArray(Charsets.UTF_8))
            i += 1
        }
        return bytes.toString(Charsets.UTF_8)
    }
}
