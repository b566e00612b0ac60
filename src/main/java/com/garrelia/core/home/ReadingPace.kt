package com.garrelia.core.home

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * A small, locally-learned reading-speed profile. Every speed here is
 * something this app saw the reader move through.
 *
 * Each entry keeps the total seconds spent and the units covered in them,
 * where "units" are the locator progressions for text and pages for
 * comic/PDF. Kept pure and immutable: every sample returns a new profile.
 */
@Serializable
data class ReadingPace(
    private val rates: Map<String, Rate> = emptyMap(),
) {
    @Serializable
    data class Rate(
        val seconds: Double, // time the reader actually spent on the part this measures
        val units: Double, // the same part counted in locator progressions
    )

    @Serializable
    enum class Kind {
        /** Conventionally spaced language. */
        text,

        /** Unspaced language (Japanese/Chinese/Korean): same character metric. */
        cjk,

        /** Paged surfaces (comic/PDF). */
        pages,
        ;

        companion object {
            // Language codes treated as CJK, matched exactly or as a prefix before "-" or "_".
            private val cjkLanguages = listOf("zh", "ja", "ko", "zho", "chi", "jpn", "kor", "yue", "lzh")

            fun fromLanguage(language: String?): Kind {
                val code = language?.lowercase() ?: return text
                // Needs a "-" or "_" after the code, so "zhx" stays text.
                return if (cjkLanguages.any { code == it || code.startsWith("$it-") || code.startsWith("${it}_") }) {
                    cjk
                } else {
                    text
                }
            }
        }
    }

    /**
     * Folds one measured activity into the profile: a (progression, time)
     * sample counts toward the book rate and that book's kind rate, so a new
     * book inherits a neighbour's pace instead of starting blind. Samples
     * outside sane bounds — under two seconds, over ten minutes, no progress
     * or more progress than plausible — are ignored; totals are scaled down
     * once they exceed four hours so the estimate follows the reader's
     * current pace.
     */
    fun addSample(
        deltaUnits: Double,
        deltaSeconds: Double,
        bookId: String,
        kind: Kind,
        maxPlausibleUnits: Double,
    ): ReadingPace {
        // NaN or infinite input is rejected; exactly 2 s and 600 s still count.
        if (!deltaSeconds.isFinite() ||
            !deltaUnits.isFinite() ||
            deltaUnits <= 0.0 ||
            deltaUnits > maxPlausibleUnits ||
            (deltaSeconds < MIN_SAMPLE_SECONDS || deltaSeconds > MAX_SAMPLE_SECONDS)
        ) {
            return this
        }
        val out = rates.toMutableMap()
        // One sample updates both the book entry and its kind entry; the "book:" and "kind:"
        // prefixes keep the two from ever sharing a key.
        for (key in listOf(bookKey(bookId), kindKey(kind))) {
            val old = out[key] ?: Rate(0.0, 0.0)
            val newSeconds = old.seconds + deltaSeconds
            val newUnits = old.units + deltaUnits
            // Caps the stored time at four hours while keeping the seconds-to-units ratio, so the
            // current speed is unchanged but each later sample weighs more. Example: 14,300 s /
            // 500 units plus 200 s / 10 units gives 14,500 s / 510; f ≈ 0.993 stores 14,400 s /
            // ≈506.5 units.
            if (newSeconds > HALF_LIFE_SECONDS) {
                // Scale both totals down so they cover the last ~4h of this surface.
                val f = HALF_LIFE_SECONDS / newSeconds
                out[key] = Rate(newSeconds * f, newUnits * f)
            } else {
                out[key] = Rate(newSeconds, newUnits)
            }
        }
        return ReadingPace(out)
    }

    /** The learned units-per-second for a book, its kind, or nothing at all. */
    fun estimateSpeed(
        bookId: String,
        kind: Kind,
    ): Double? {
        // The book rate is preferred, but falls back to the kind rate until the book has two
        // minutes of reading and some progress.
        for (key in listOf(bookKey(bookId), kindKey(kind))) {
            val rate = rates[key] ?: continue
            if (rate.seconds >= MIN_RATE_SECONDS && rate.units > 0.0) {
                return rate.units / rate.seconds
            }
        }
        return null
    }

    fun estimateTime(
        units: Double,
        bookId: String,
        kind: Kind,
    ): Double? {
        if (units < 0.0) return null
        // Any speed returned is above zero, so this division is safe; zero units gives 0.0.
        val speed = estimateSpeed(bookId, kind) ?: return null
        return units / speed
    }

    companion object {
        private const val MIN_SAMPLE_SECONDS = 2.0
        private const val MAX_SAMPLE_SECONDS = 600.0
        private const val MIN_RATE_SECONDS = 2 * 60.0
        private const val HALF_LIFE_SECONDS = 4 * 3600.0

        // Lenient JSON: unknown keys are skipped.
        private val json = Json { ignoreUnknownKeys = true }

        private fun bookKey(bookId: String) = "book:$bookId"

        private fun kindKey(kind: Kind) = "kind:${kind.name}"
    }
}
