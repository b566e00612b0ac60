/*
 * Maps files to a fixed set of serializable book formats, either from a MIME type or from a
 * filename extension. The enum also groups its entries into comic and office families through
 * derived flags. The companion's extension sets feed fromExtension, which tries explicit aliases
 * first, then the audio, video and text sets, and finally an exact match on an entry name.
 * fromString is just another entry point to that same lookup.
 */
package com.garrelia.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class BookFormat {
    epub, kepub,
    mobi, azw3,
    pdf, djvu, chm,
    image,
    /**
     * Extension-only formats such as FBZ/FB3/TXTZ, detected by filename
     * and never from a MIME type.
     */
    document,
    /**
     * Audio and video files, detected by extension only.
     */
    audio,
    cbz, cbr, cbt,
    txt, docx, doc, pptx, ppt, xlsx, xls;

    val isComic: Boolean get() = this == cbz || this == cbr || this == cbt
    val isOffice: Boolean get() = this == docx || this == doc || this == pptx || this == ppt ||
            this == xlsx || this == xls

    companion object {
        val audioExtensions: Set<String> = setOf(
            "mp3", "m4a", "m4b", "m4r", "aac", "wav", "aif", "aiff", "aifc",
            "flac", "caf", "ogg", "oga", "opus", "ac3", "mp2", "wma", "ape",
            "wv", "tta", "mpc", "mka", "weba", "amr", "ra", "dts"
        )
        val videoExtensions: Set<String> = setOf(
            "mp4", "m4v", "mov", "3gp", "3g2", "mkv", "webm", "avi", "wmv", "asf",
            "flv", "f4v", "ogv", "mpg", "mpeg", "m2v", "ts", "m2ts", "mts", "vob",
            "rm", "rmvb", "divx"
        )
        val textExtensions: Set<String> = setOf(
            "fb2", "html", "htm", "xhtml", "htmlz", "txtz", "pml", "pmlz", "tcr",
            "odt", "md", "markdown", "tex", "brf", "xml", "tei", "oebzip", "zip",
            "fbz", "fb3", "oeb", "abw", "zabw", "sxw"
        )

        /**
         * Substring checks run in order and the first hit wins, so a null or unmatched type yields
         * null.
         */
        fun fromMimeType(mimeType: String?): BookFormat? {
            val m = (mimeType ?: return null).lowercase()
            return when {
                m.contains("epub") -> epub
                m.contains("pdf") -> pdf
                m.contains("djvu") -> djvu
                // Because epub is tested first, application/epub+zip maps to epub, while any other
                // type containing zip maps to cbz.
                m.contains("x-cbz") || m.contains("cbz") || m.contains("zip") -> cbz
                m.contains("x-cbr") || m.contains("rar") -> cbr
                m.contains("x-cbt") || m.contains("x-tar") -> cbt
                m.contains("mobipocket") || m.contains("mobi") -> mobi
                m.contains("azw3") || m.contains("vnd.amazon") -> azw3
                // Legacy msword types also map to docx, not doc.
                m.contains("wordprocessingml") || m.contains("msword") -> docx
                m.contains("presentationml") || m.contains("ms-powerpoint") -> pptx
                m.contains("spreadsheetml") || m.contains("ms-excel") -> xlsx
                m.contains("text/plain") -> txt
                m.contains("ms-htmlhelp") || m.contains("x-chm") -> chm
                m.startsWith("image/") -> image
                else -> null
            }
        }

        fun fromExtension(extension: String?): BookFormat? {
            // Trims and lowercases, so " EPUB " becomes epub; null, empty or whitespace-only input
            // returns null.
            val normalized = extension?.trim()?.lowercase().takeUnless { it.isNullOrEmpty() } ?: return null
            return when (normalized) {
                "cb7" -> cbr
                "pdb", "prc", "azw" -> mobi
                "ibooks", "iba" -> epub
                "azw4" -> pdf
                "jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff", "heic" -> image
                "rtf", "rtfd", "pages" -> doc
                "djv" -> djvu
                else -> when {
                    normalized in audioExtensions || normalized in videoExtensions -> audio
                    // The zip extension lands here as document, unlike the MIME path, which maps
                    // zip types to cbz; anything unlisted falls back to an exact entry-name match
                    // such as kepub or cbz.
                    normalized in textExtensions -> document
                    else -> entries.firstOrNull { it.name == normalized }
                }
            }
        }

        fun fromString(extension: String?): BookFormat? = fromExtension(extension)
    }
}
