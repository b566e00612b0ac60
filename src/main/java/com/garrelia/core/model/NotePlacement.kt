package com.garrelia.core.model

import com.garrelia.core.i18n.Localizer

/**
 * Where an inline note is set relative to its passage.
 */
enum class NotePlacement {
    /** Under the line where the passage starts. */
    auto,
    /** A line of its own above the passage's first line. */
    lineBefore,
    /** A line of its own under the passage's last line. */
    lineAfter,
    /** A paragraph of its own, above the passage's paragraph. */
    paragraphBefore,
    /** A paragraph of its own, under the passage's paragraph. */
    paragraphAfter,
    /** In the passage's line, just before the passage's sentence. */
    sentenceBefore,
    /** In the passage's line, just after the passage's sentence. */
    sentenceAfter,
    /** In the page's left margin, beside the passage. */
    leftMargin,
    /** In the page's right margin, beside the passage. */
    rightMargin,
    /** In the page's top margin. */
    topMargin,
    /** In the page's bottom margin. */
    bottomMargin;

    /**
     * label and description are both exhaustive whens, so a new entry needs a case in each.
     */
    val label: String get() = when (this) {
        auto -> Localizer.translate("Automatic")
        lineBefore -> Localizer.translate("Line Before")
        lineAfter -> Localizer.translate("Line After")
        paragraphBefore -> Localizer.translate("Paragraph Before")
        paragraphAfter -> Localizer.translate("Paragraph After")
        sentenceBefore -> Localizer.translate("Sentence Before")
        sentenceAfter -> Localizer.translate("Sentence After")
        leftMargin -> Localizer.translate("Left Margin")
        rightMargin -> Localizer.translate("Right Margin")
        topMargin -> Localizer.translate("Top Margin")
        bottomMargin -> Localizer.translate("Bottom Margin")
    }

    val description: String get() = when (this) {
        auto -> Localizer.translate("Under the line where the passage starts.")
        lineBefore -> Localizer.translate("Above the line where the passage starts.")
        lineAfter -> Localizer.translate("Under the line where the passage ends.")
        paragraphBefore -> Localizer.translate("A paragraph of its own before the passage's.")
        paragraphAfter -> Localizer.translate("A paragraph of its own after the passage's.")
        sentenceBefore -> Localizer.translate("In the line, before the passage's sentence.")
        sentenceAfter -> Localizer.translate("In the line, after the passage's sentence.")
        // The four margins share one text. Giving one margin its own wording means splitting this
        // branch.
        leftMargin, rightMargin, topMargin, bottomMargin ->
            Localizer.translate("In the page's margin, beside the passage. A margin too narrow for it: under the passage's line.")
    }

    companion object {
        /** The placement named [name], or [auto] when none is. */
        fun fromName(name: String): NotePlacement =
            entries.firstOrNull { it.name == name } ?: auto
    }
}
