package com.garrelia.core.reader

import kotlin.math.abs

/**
 * Resolve the font weights to render @font-face rules for, given the user's reader font configuration.
 */
object ReaderFontSizes {
    /** Source of a reader font family's installed face weights. */
    interface FontSizeSource {
        /** Installed weights for a font named [fontName] (the user's custom font). */
        fun loadByName(fontName: String): List<Int>?

        /** Installed weights for a family [alias]. */
        fun loadByAlias(alias: String): List<Int>?

        /** Installed weights for a font [family]. */
        fun loadByPreset(family: ReaderFontFamily): List<Int>
    }

    /**
     * Results are always distinct and ascending; an unresolved font falls back to 400 alone, other
     * fallbacks to 400 and 700.
     */
    fun resolveFontSizes(
        settings: ReadingSettings,
        source: FontSizeSource,
    ): List<Int> {
        // A non-blank custom font takes precedence, and the family setting is then never
        // consulted.
        settings.customFont?.trim()?.takeIf { it.isNotEmpty() }?.let { name ->
            source.loadByName(name)?.takeIf { it.isNotEmpty() }?.let { return it.distinct().sorted() }
            source.loadByAlias(name)?.takeIf { it.isNotEmpty() }?.let { return it.distinct().sorted() }
            // The custom font is set but unresolved: only 400, without falling back to the family.
            return listOf(400)
        }

        val family = settings.fontFamily
        if (family.isOriginal) return listOf(400, 700)

        // Families without a web font name are tried alias by alias; the first alias with weights
        // wins.
        if (!family.hasWebFontName) {
            for (alias in splitFontFamilies(family)) {
                source.loadByAlias(alias)?.takeIf { it.isNotEmpty() }?.let { return it.distinct().sorted() }
            }
            return listOf(400)
        }

        val preset = source.loadByPreset(family).distinct().sorted()
        // An empty preset still yields regular and bold.
        return preset.ifEmpty { listOf(400, 700) }
    }

    /** Split a CSS font-family stack into candidate family names, dropping empty names, names starting
     *  with "Reader " and generic keywords. */
    fun splitFontFamilies(family: ReaderFontFamily): List<String> {
        // Matching is case-sensitive: "'Reader Serif', Georgia, serif" gives ["Georgia"], but
        // "Serif" would be kept.
        val genericKeywords = setOf("serif", "sans-serif", "monospace", "cursive", "fantasy")
        return family.cssFamily.orEmpty().split(',')

            .map { it.trim().trim('\'', '"') }
            .filter { it.isNotEmpty() && !it.startsWith("Reader ") && it !in genericKeywords }
    }

    /**
     * Choose which installed weights to emit: those of the upright faces (or all faces, if none is
     * upright) whose width class is closest to normal (5). With [includeVariableRanges], a face's
     * weight axis is expanded into its steps, falling back to the face's own weight when that gives none.
     */
    fun pickClosestSizes(faces: List<FontFile>, includeVariableRanges: Boolean = false): List<Int> {
        // Needed because minOf throws on an empty pool.
        if (faces.isEmpty()) return emptyList()
        val upright = faces.filter { !it.italic }
        val pool = upright.ifEmpty { faces }
        val normalWidth = 5
        // Ties are kept: with widths 4 and 6 and no 5, both count.
        val minDiff = pool.minOf { abs(it.width - normalWidth) }
        return pool.filter { abs(it.width - normalWidth) == minDiff }
            .flatMap { face ->
                val weightRange = face.weightAxis
                if (includeVariableRanges && weightRange != null) {
                    FontWeights.rangeSteps(weightRange)
.ifEmpty { listOf(face.weight) }
                } else {
                    listOf(face.weight)
                }
            }
            .distinct()
            .sorted()
    }
}
