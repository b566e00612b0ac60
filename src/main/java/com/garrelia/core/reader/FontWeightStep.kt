/*
 * Holds one weight step: its numeric weight, a boldness factor, an optional face weight and
 * whether it is a thickened step. It derives a localized display label from these.
 */
package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer

data class FontWeightStep(
    val weight: Int,
    val boldness: Double,
    val faceWeight: Int?,
    val isThickened: Boolean = false,
) {
    val label: String
        get() = if (isThickened) {
            Localizer.localize("Bolder")
        } else {
            FontWeightLabels.getWeightLabel(weight)
        }

    companion object FontWeightLabels {
        /**
         * Weights fall into 100-wide bands around each hundred, e.g. 449 is Regular and 450 is
         * Medium; anything from 850 up is Black and anything below 150 is Thin.
         */
        fun getWeightLabel(weight: Int): String = when {
            weight < 150 -> Localizer.localize("Thin", "font weight")
            weight < 250 -> Localizer.localize("Extra Light", "font weight")
            weight < 350 -> Localizer.localize("Light", "font weight")
            weight < 450 -> Localizer.localize("Regular", "font weight")
            weight < 550 -> Localizer.localize("Medium", "font weight")
            weight < 650 -> Localizer.localize("Semibold", "font weight")
            weight < 750 -> Localizer.localize("Bold", "font weight")
            weight < 850 -> Localizer.localize("Extra Bold", "font weight")
            else -> Localizer.localize("Black", "font weight")
        }
    }
}
