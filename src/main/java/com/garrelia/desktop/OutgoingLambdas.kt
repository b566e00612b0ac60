package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/*
 * Pre-built "Try Again" button content used by the outgoing screen.
 */
@Composable
private fun tryAgainContent(scope: RowScope) { Text(Localizer.localize("Try Again")) }

/**
 * One stored instance, so the button receives the same content lambda on each recomposition.
 */
object OutgoingLambdas {
    val tryAgainLambda: @Composable RowScope.() -> Unit = { tryAgainContent(this) }
}
