package com.garrelia.core.reader

/**
 * One family of the Google Fonts catalogue: its name, category, the scripts (subsets) it
 * covers, its variants and the file URL of each variant.
 */
data class FontEntry(
    val name: String,
    val category: String?,
    val subsets: List<String>,
    val variants: List<String>,
    /** Variant ("regular", "700italic", …) to the URL of its font file. */
    val files: Map<String, String>,
    /** A small font file holding just the glyphs of the family's name, for previews. */
    val menu: String?,
) {
    /** The family's cache folder name: the name with characters unsafe in file names replaced by `-`. */
    val folderName: String
        get() = name.map { if (it in "/\\:?*\"<>|" || it.isISOControl()) '-' else it }.joinToString("")

    /** The file name a [variant] is saved under: family, variant and the extension of its [url]. */
    fun fileName(variant: String, url: String): String {
        val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "ttf")
        return "$folderName-$variant.$extension"
    }

    companion object {
        /** The catalogue's URL for a file, fetched over https even when listed as http. */
        fun resolveUrl(url: String): String =
            if (url.startsWith("http://")) "https://" + url.removePrefix("http://") else url
    }
}
