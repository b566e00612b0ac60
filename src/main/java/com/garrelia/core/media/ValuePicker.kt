package com.garrelia.core.media

/**
 * When more than one was requested, the current value, else the origin, else the wanted one;
 * otherwise the wanted one.
 */
object ValuePicker {
    /**
     * With requested 2, current null and origin 5, this gives 5. With requested 1, it gives
     * wanted.
     */
    fun <T> pick(requested: Int, current: T?, origin: T?, wanted: T?): T? =
        if (requested > 1) current ?: origin ?: wanted else wanted
}
