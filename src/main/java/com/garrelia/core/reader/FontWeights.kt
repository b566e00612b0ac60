package com.garrelia.core.reader

/**
 * Font weights on the CSS 1..1000 scale and the reader's boldness steps (-1..1, 0 being
 * regular) they stand for.
 */
object FontWeights {
    /** The named weights, Thin (100) to Black (900). */
    private val namedWeights = 100..900 step 100

    /**
     * The effective boldness that shows [weight], the inverse of [ReadingSettings.resolvedWeight]:
     * 400 gives 0, 700 gives 1 and 100 gives -1; heavier and lighter weights are held to -1..1.
     */
    fun weightFor(weight: Int): Double = ((weight - 400) / 300.0).coerceIn(-1.0, 1.0)

    /**
     * The steps offered for a family with these installed [weights], lightest first, each stored
     * relative to [boldOffset]: 400 is the plain regular step, every other weight a face of its own,
     * and a synthetic bold comes last when no face reaches 600.
     */
    fun weightSteps(weights: List<Int>, boldOffset: Double): List<FontWeightStep> {
        val sorted = weights.distinct().sorted()
        val steps = sorted.map { weight ->
            val step = (weightFor(weight) - boldOffset).coerceIn(-1.0, 1.0)
            FontWeightStep(weight, step, if (weight == 400) null else weight)
        }
        if (sorted.any { it >= 600 }) return steps
        return steps + FontWeightStep(700, (1.0 - boldOffset).coerceIn(-1.0, 1.0), null, isThickened = true)
    }

    /** The named weights that a variable face's weight axis [range] covers. */
    fun rangeSteps(range: IntRange): List<Int> = namedWeights.filter { it in range }
}
