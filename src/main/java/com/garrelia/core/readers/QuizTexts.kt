/*
 * Builds localized quiz strings: a summary whose wording depends on the offered sizes and the pass
 * percentage, and a comma-joined list of question counts from an offer.
 */
package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

object QuizTexts {
    /** Localized quiz summary with the percentage needed to earn active days. */
    fun quizSummary(minPercent: Int, sizeList: String): String {
        val key = "A quiz on books and writers. %1\$@% right earns active days."
        val fallback = "20, 50 or 100 questions on books and writers. %1\$@% right earns active days."
        // Matches describeSizes output for sizes 20, 50 and 100. That case uses the text naming
        // the sizes, and at exactly 60% it uses a fully literal string with no placeholder.
        if (sizeList == "20,50,100") {
            return if (minPercent == 60) Localizer.localize("20, 50 or 100 questions on books and writers. 60% right earns active days.")
            else Localizer.localize(fallback, minPercent)
        }
        return Localizer.localize(key, minPercent)
    }
    fun describeSizes(offer: QuizOffer): String {
        val labels = offer.sizes.map { sizeLabel(it) }
        return labels.joinToString(",")
    }
    private fun sizeLabel(size: QuizOffer.Size): String {
        return "${size.questions}"
    }
}
