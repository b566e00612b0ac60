package com.garrelia.core.model

import com.garrelia.core.localization.Localizer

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
        auto -> Localizer.localize("Automatic")
        lineBefore -> Localizer.localize("Line Before")
        lineAfter -> Localizer.localize("Line After")
        paragraphBefore -> Localizer.localize("Paragraph Before")
        paragraphAfter -> Localizer.localize("Paragraph After")
        sentenceBefore -> Localizer.localize("Sentence Before")
        sentenceAfter -> Localizer.localize("Sentence After")
        leftMargin -> Localizer.localize("Left Margin")
        rightMargin -> Localizer.localize("Right Margin")
        topMargin -> Localizer.localize("Top Margin")
        bottomMargin -> Localizer.localize("Bottom Margin")
    }

    val description: String get() = when (this) {
        auto -> Localizer.localize("Under the line where the passage starts.")
        lineBefore -> Localizer.localize("Above the line where the passage starts.")
        lineAfter -> Localizer.localize("Under the line where the passage ends.")
        paragraphBefore -> Localizer.localize("A paragraph of its own before the passage's.")
        paragraphAfter -> Localizer.localize("A paragraph of its own after the passage's.")
        sentenceBefore -> Localizer.localize("In the line, before the passage's sentence.")
        sentenceAfter -> Localizer.localize("In the line, after the passage's sentence.")
        // The four margins share one text. Giving one margin its own wording means splitting this
        // branch.
        leftMargin, rightMargin, topMargin, bottomMargin ->
            Localizer.localize("In the page's margin, beside the passage. A margin too narrow for it: under the passage's line.")
    }

    companion object {
        /** The placement named [name], or [auto] when none is. */
        fun fromName(name: String): NotePlacement =
            entries.firstOrNull { it.name == name } ?: auto
    }
}
