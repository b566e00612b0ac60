package com.garrelia.core.epub

/**
 * A help resource: the raw bytes plus, for text resources, the charset to decode them with
 * when one is known.
 *
 * @property mimeType Content type of [data].
 * @property textEncoding Charset name to decode [data] with, or null when none is known.
 */
class HelpResource(
    val data: ByteArray,
    val mimeType: String,
    val textEncoding: String? = null,
) {
    /**
     * Decodes [data] to text: [textEncoding] first, then valid UTF-8, then a charset declared
     * within the first 2 KB, falling back to [TextDecoder].
     */
    fun decodeText(): String {
        // An unknown or unsupported charset name throws here. The error is swallowed so decoding
        // goes on to the UTF-8 check.
        textEncoding?.let { name ->
            runCatching { return String(data, charset(name)) }
        }
        if (TextDecoder.isValidUtf8(data)) return TextDecoder.decode(data)
        // ISO-8859-1 maps every byte to one character, so the head always decodes and any ASCII
        // charset declaration stays readable.
        val head = String(data, 0, minOf(data.size, 2048), Charsets.ISO_8859_1)
        Regex("charset\\s*=\\s*[\"']?([\\w.:-]+)", RegexOption.IGNORE_CASE).find(head)
            ?.groupValues?.get(1)?.let { declared ->
                runCatching { return String(data, charset(declared)) }
            }
        return TextDecoder.decode(data)
    }
}
