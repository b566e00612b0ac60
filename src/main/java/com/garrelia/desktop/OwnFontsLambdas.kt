/*
 * Holds fixed composable slot lambdas for a fonts screen's buttons, labels and list headings. Each
 * one looks up its text through Localizer when it composes, and callers reuse these same
 * instances.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

internal object OwnFontsLambdas {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }

    val fontLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Font"))
    }

    val searchLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Search"))
    }

    val addFontsButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Add Fonts…"))
    }

    /**
     * The LazyItemScope receiver lets these headers be passed directly as item content in a lazy
     * list.
     */
    val yourFontsHeader: @Composable LazyItemScope.() -> Unit = {
        FontsHeading(Localizer.localize("Your Fonts"))
    }

    val otherFontsHeader: @Composable LazyItemScope.() -> Unit = {
        FontsHeading(Localizer.localize("Other Fonts"))
    }
}
