package com.garrelia.core.manuscript

import com.garrelia.core.reader.FontFile
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Turns a font family's files into fonts embedded in a manuscript.
 */
internal object FontEmbedder {

    // Font file extensions that are embedded.
    private val fontExtensions = setOf("ttf", "otf", "woff", "woff2")

    /**
     * The embedded-font entries for [family] and their bytes, one per readable
     * font file in [files], in the given order. Weight and italic come from the
     * font data when it can be parsed, else 400 and upright. Each file is named
     * after the first bytes of its SHA-256 hash.
     */
    fun load(family: String, files: List<File>): List<Pair<Manuscript.EmbeddedFont, ByteArray>> =
        files
            .filter { it.extension.lowercase(Locale.ROOT) in fontExtensions }
            .mapNotNull { file ->
                val bytes = runCatching { file.readBytes() }.getOrNull() ?: return@mapNotNull null
                // A null result falls back to weight 400 and upright below.
                val info = FontFile.FontParser.parseFont(bytes)
                // Each file gets its own digest instance, so no hash state carries over between
                // files.
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                // The first 8 digest bytes give 16 hex digits. Files with identical bytes get the
                // same name even when their file names differ.
                val id = digest.take(8).joinToString("") { "%02x".format(it) }
                Manuscript.EmbeddedFont(
                    family = family,
                    file = "font-$id.${file.extension.lowercase(Locale.ROOT)}",
                    weight = info?.weight ?: 400,
                    italic = info?.italic ?: false,
                ) to bytes
            }
}
