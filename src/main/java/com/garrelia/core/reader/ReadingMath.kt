package com.garrelia.core.reader

/// Pure layout rules for the reading view.
public object ReadingMath {
    /// The inset ratio: 10% on a fixed-layout page, else 30%.
    public fun ratioFor(fixedLayout: Boolean): Double =
        if (fixedLayout) 0.10 else 0.30

    /// Clamps a margin inset ratio into `[min, 1 - other]` so the two sides
    /// can't cross the page.
    public fun clampRatio(value: Double, min: Double, other: Double): Double =
        minOf(maxOf(value, min), 1 - other)
}
