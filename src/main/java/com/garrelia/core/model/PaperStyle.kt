package com.garrelia.core.model

import com.garrelia.core.localization.Localizer

/**
 * The paper a composition is written or drawn on: a wash drawn behind the
 * page's words.
 */
enum class PaperStyle {
    /** No wash. */
    plain,
    /** Ruled lines. */
    lined,
    /** Squared paper. */
    grid,
    /** Graph dots. */
    dotted,
    /** No wash. */
    clear,
    /** Brown wrapping paper. */
    kraft,
    /** Old parchment. */
    parchment,
    /** Legal pad: ruled, with a margin. */
    legal;

    fun getLabel(): String = when (this) {
        plain -> Localizer.localize("Plain")
        lined -> Localizer.localize("Lined")
        grid -> Localizer.localize("Squared")
        dotted -> Localizer.localize("Dotted", "paper")
        clear -> Localizer.localize("Clear")
        kraft -> Localizer.localize("Kraft")
        parchment -> Localizer.localize("Parchment")
        legal -> Localizer.localize("Legal Pad")
    }

    /**
     * The wash as a CSS `background-image`. `none` when the paper has no
     * wash at all.
     */
    fun getBackground(): String = when (this) {
        // plain and clear draw the same thing: no image, auto size.
        plain, clear -> "none"
        // Each 1.35em band is clear until 1px before its end, and then a 1px rule is drawn. The
        // 1.35em here must match the size in getBackgroundSize.
        lined -> "repeating-linear-gradient(to bottom, transparent 0, " +
            "transparent calc(1.35em - 1px), rgba(0,0,0,0.14) calc(1.35em - 1px), " +
            "rgba(0,0,0,0.14) 1.35em)"
        // Horizontal 1px lines, then vertical ones, tiled in 0.9em squares by getBackgroundSize.
        grid -> "linear-gradient(rgba(0,0,0,0.09) 1px, transparent 1px), " +
            "linear-gradient(90deg, rgba(0,0,0,0.09) 1px, transparent 1px)"
        dotted -> "radial-gradient(rgba(0,0,0,0.22) 1px, transparent 1.2px)"
        // 1px stripes every 3px at 115 degrees, tiled once across the page.
        kraft -> "repeating-linear-gradient(115deg, rgba(90,60,20,0.05) 0, " +
            "rgba(90,60,20,0.05) 1px, transparent 1px, transparent 3px)"
        parchment -> "radial-gradient(ellipse at center, transparent 55%, " +
            "rgba(120,80,20,0.16) 100%)"
        // There are two layers. The first is a 1px rule at 1.4em from the left edge, which forms
        // the margin. The second repeats the lined pattern. Their order must match the sizes
        // listed for legal in getBackgroundSize.
        legal -> "linear-gradient(90deg, transparent 1.4em, rgba(220,40,40,0.45) " +
            "1.4em, rgba(220,40,40,0.45) calc(1.4em + 1px), transparent calc(1.4em + 1px)), " +
            "repeating-linear-gradient(to bottom, transparent 0, " +
            "transparent calc(1.35em - 1px), rgba(0,0,0,0.14) calc(1.35em - 1px), " +
            "rgba(0,0,0,0.14) 1.35em)"
    }

    /** The wash's CSS `background-size`. */
    fun getBackgroundSize(): String = when (this) {
        plain, clear -> "auto"
        lined -> "100% 1.35em"
        grid, dotted -> "0.9em 0.9em"
        kraft, parchment -> "100% 100%"
        // One size per layer: the margin rule, then the ruled lines.
        legal -> "100% 100%, 100% 1.35em"
    }

    companion object {
        /**
         * Lookup is by entry name and is case sensitive, so renaming an entry changes what stored
         * names find. A null or unknown name gives null.
         */
        fun fromName(name: String?): PaperStyle? = entries.firstOrNull { it.name == name }
    }
}
