package com.garrelia.core.panels

import kotlin.math.min

/**
 * Holds the comic panels for the page being viewed and advances through them one at a
 * time, deciding where the viewport should land as the reader zooms through a page.
 *
 * Detected panel sets are cached per page and scale flag; [cachePanels] applies a
 * result unless the same key is already the one being shown.
 */
class PanelNavigator {
    var index: Int = 0
        private set
    var panels: List<Panel> = listOf(Panel.full)
        private set

    private var page: Int? = null
    private var backward = false
    private var key: String? = null
    private val cache = HashMap<String, List<Panel>>()

    /** Move one panel within the current set; returns the amount to turn the page by
     * (0 when it stayed within the set, otherwise [delta]). Mutates the index. */
    fun advance(delta: Int): Int {
        val next = index + delta
        if (next in panels.indices) {
            index = next
            return 0
        }
        // Remembered so that the panel set applied after this page turn starts at its last panel
        // when going back.
        backward = delta < 0
        return delta
    }

    /** Consume the pending backward flag (detection is async and can arrive late). */
    fun resetBackward() {
        backward = false
    }

    fun keyOf(page: Int, confScaled: Boolean): String = "$page|$confScaled"

    fun getCached(page: Int, confScaled: Boolean): List<Panel>? =
        cache[keyOf(page, confScaled)]

    /**
     * Cache freshly detected panels for [page] (scaled at [confScaled]) and make them the
     * current set unless that key is already applied. After a backward page turn the last
     * panel is selected, otherwise the first; an empty result falls back to the whole page.
     */
    fun cachePanels(page: Int, confScaled: Boolean, newPanels: List<Panel>) {
        val forKey = keyOf(page, confScaled)
        cache[forKey] = newPanels
        // A repeat of the applied key only refreshes the cache, so a late duplicate result never
        // resets the reader's position.
        if (key == forKey) return

        // The flag is consumed here, so it affects only the first set applied after the turn.
        val atEnd = backward
        backward = false
        key = forKey
        this.page = page
        panels = newPanels.ifEmpty { listOf(Panel.full) }
        // panels is never empty after the fallback, so size - 1 is a valid index.
        index = if (atEnd) panels.size - 1 else 0
    }

    /**
     * The whole page is the fallback when index is out of range for panels.
     */
    fun currentPanel(): Panel = panels.getOrNull(index) ?: Panel.full

    companion object {
        /**
         * Fit `panel` into a `viewWidth` x `viewHeight` viewport at `pageWidth` x
         * `pageHeight` base page size, returning (scale, x, y) of the page origin.
         * The 'full' page fills the viewport; detected panels fill ~96%.
         */
        fun fitPanel(
            panel: Panel,
            pageWidth: Double,
            pageHeight: Double,
            viewWidth: Double,
            viewHeight: Double,
        ): Triple<Double, Double, Double> {
            // Zero or negative sizes would divide by zero below, so these get the identity
            // transform.
            if (pageWidth <= 0 || pageHeight <= 0 || panel.width <= 0 || panel.height <= 0) {
                return Triple(1.0, 0.0, 0.0)
            }
            val margin = if (panel == Panel.full) 1.0 else 0.96
            val scale = min(
                viewWidth / (pageWidth * panel.width),
                viewHeight / (pageHeight * panel.height),
            ) * margin
            val panelW = pageWidth * scale
            val panelH = pageHeight * scale
            // panelW is the scaled page width. For a 1000-wide page in a 500-wide view, panel
            // x=0.5 width=0.5 (centerX 0.75): scale 0.96, panelW 960, x = 250 - 240 - 480 = -470,
            // putting the panel at 10..490.
            val x = viewWidth / 2 + (0.5 - panel.centerX) * panelW - panelW / 2
            val y = viewHeight / 2 + (0.5 - panel.centerY) * panelH - panelH / 2
            return Triple(scale, x, y)
        }
    }
}
