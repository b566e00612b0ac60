package com.garrelia.core.reader

/**
 * How the reader's top bar fits the chapter list: a width breakpoint and the rule for how many
 * chapters it can show. Pure math on dp sizes.
 */
object TopBarLayout {

    enum class TopBarState { written, tick, tickClose }
    data class TopBar(val shown: Int, val state: TopBarState) {
        override fun toString(): String = "TopBar(shown=$shown, done=$state)"
    }

    /** Whether [width] is wide enough for the large form. */
    fun isWide(width: Float): Boolean = width >= 440.0f

    private const val barMinHeight = 100.0f       // height taken by the bar itself
    private const val widePanelHeight = 44.0f     // height of one chapter row

    private fun availableHeight(bodyHeight: Float, regionInset: Float, wideBar: Boolean): Float {
        val dropdown = if (wideBar) widePanelHeight else 0.0f
        val controlRow = 40.0f
        // Body 800 with a wide bar and no inset leaves 800 − 100 − 44 − 40 = 616.
        return bodyHeight - barMinHeight - dropdown - controlRow - regionInset
    }

    private fun maxShownChapters(count: Int, bodyHeight: Float, regionInset: Float, wideBar: Boolean): Int {
        val available = availableHeight(bodyHeight, regionInset, wideBar)
        if (count * widePanelHeight <= available) return count
        val reserveForChevron = widePanelHeight
        // When not all fit, one row is kept for the chevron: (616 − 44) / 44 gives 13; the clamp
        // stops negatives on short screens.
        return ((available - reserveForChevron) / widePanelHeight).toInt().coerceIn(0, count)
    }

    private fun fits(count: Int, bodyHeight: Float, regionInset: Float, wideBar: Boolean, shown: Int): Boolean {
        val chevron = if (shown < count) 1 else 0
        val height = (shown + chevron) * widePanelHeight
        return availableHeight(bodyHeight, regionInset, wideBar) - height >= 0
    }

    /**
     * The bar for [bodyHeight] with [count] chapters, with [regionInset] dp taken by system bars,
     * wide or narrow.
     */
    fun computeTopBar(bodyHeight: Float, count: Int, wideBar: Boolean, regionInset: Float): TopBar {
        val wide = maxShownChapters(count, bodyHeight, regionInset, wideBar)

        val screenInset = 24.0f
        // The same count, worked out with a fixed 24 dp inset instead of the system one.
        val narrow = maxShownChapters(count, bodyHeight, screenInset, wideBar)

        // The system-inset count is used only if it shows at least as many chapters and fits;
        // otherwise the 24 dp count is used, tickClose when even that overflows.
        if (narrow <= wide && fits(count, bodyHeight, regionInset, wideBar, wide)) return TopBar(wide, TopBarState.written)
        if (fits(count, bodyHeight, screenInset, wideBar, narrow)) return TopBar(narrow, TopBarState.tick)
        return TopBar(narrow, TopBarState.tickClose)
    }
}
