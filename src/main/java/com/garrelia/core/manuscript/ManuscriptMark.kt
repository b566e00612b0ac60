package com.garrelia.core.manuscript

/**
 * The styling mark a manuscript book carries for each text fragment.
 */
data class ManuscriptMark(
    /** the paragraph tag, read through [BlockKind.parse]. */
    val paragraph: String = "body",
    val bold: Boolean = false,
    val italic: Boolean = false,
    /** the font family name, or null. */
    val font: String? = null,
    val marker: Boolean = false,
    val picture: String? = null,
) {
    /** The paragraph tag parsed into a [BlockKind]. */
    val blockKind: BlockKind get() = BlockKind.parse(paragraph)

    /** Whether the mark is bold: explicitly, or because it belongs to a heading. */
    val isEmphasized: Boolean get() = bold || blockKind is BlockKind.Heading
}
