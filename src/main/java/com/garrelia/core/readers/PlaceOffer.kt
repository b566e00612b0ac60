package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max

/**
 * Another of your devices has been reading this book.
 *
 * This offers to take you to where that device was, and you choose.
 */
data class PlaceOffer(
    /** The device DOING the reading. */
    val device: String,
    /** Where that device is, used when it reads the same file. */
    val page: Int,
    val scroll: Double,
    /** Whole-book position, if known. */
    val fraction: Double?,
    val format: String,
    /** True -> use (`page`, `scroll`); false -> use `fraction`. */
    val sameFile: Boolean,
    val at: Long,
) {
    /** The wording of the offer, in the reader's language. */
    fun describe(pageCount: Int, showPage: Boolean): String {
        // The stored page and scroll are used only when the other device read this same file;
        // otherwise the fraction is converted to this layout.
        if (sameFile) {
            return if (showPage)
                // The page is stored counting from zero and shown counting from one.
                Localizer.localize("Go to page %1\$@, where you were on %2\$@?", page + 1, device)
            else if (fraction != null)
                Localizer.localize("Go to %1\$@, where you were on %2\$@?", formatPercent(fraction), device)
            else
                Localizer.localize("Go to where you were on %1\$@?", device)
        }
        // A missing fraction counts as the start of the book.
        val f = fraction ?: 0.0
        return if (showPage) {
            val p = ProgressDecider.fractionToPage(f, pageCount) + 1
            // With max, an empty layout still reads "of 1", never "of 0".
            Localizer.localize("Go to about %1\$@ (page %2\$@ of %3\$@), where you were on %4\$@?", formatPercent(f), p, max(pageCount, 1), device)
        } else {
            Localizer.localize("Go to about %1\$@, where you were on %2\$@?", formatPercent(f), device)
        }
    }

    /**
     * Where to jump to, as (page, scroll). When the file differs, the fraction is
     * converted to this layout's pages rather than used raw.
     */
    fun resolvePosition(pageCount: Int, showPage: Boolean): Pair<Int, Double> {
        if (sameFile) return Pair(page, scroll)
        val f = fraction ?: 0.0
        // In page mode the jump lands at the top of that page, so the scroll is 0.0.
        return if (showPage) Pair(ProgressDecider.fractionToPage(f, pageCount), 0.0)
        else ProgressDecider.fractionToPageAndOffset(f, pageCount)
    }

    /**
     * The percent uses the default locale and no decimals, e.g. 0.423 reads "42%".
     */
    private fun formatPercent(v: Double): String =
        NumberFormat.getPercentInstance(Locale.getDefault()).apply { maximumFractionDigits = 0 }.format(v)
}
