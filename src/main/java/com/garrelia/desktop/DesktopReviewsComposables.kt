/*
 * Holds shared composable lambdas for the review prompt: a plain localized question and a "Done"
 * label.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object DesktopReviewsComposables {
    val whatDidYouThinkLambda: @Composable () -> Unit = { Text(Localizer.localize("What did you think of it?")) }
    /**
     * Semibold weight sets this confirm label apart; the RowScope receiver fits button content.
     */
    val doneButtonLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done"), fontWeight = FontWeight.SemiBold) }
}
