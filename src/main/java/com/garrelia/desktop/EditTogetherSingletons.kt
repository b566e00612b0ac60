/*
 * Every label lambda here is built once with the object and reads its text from Localizer whenever
 * it composes.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Composable lambdas shared by the edit together screen.
internal object EditTogetherSingletons {
    /**
     * The RowScope receiver lets this fill row-content slots, while the two plain lambdas below
     * fit slots that take no receiver.
     */
    val doneLambda: @Composable RowScope.() -> Unit = { Text(Localizer["Done"]) }
    val editTogetherLambda: @Composable () -> Unit = { Text(Localizer["Edit Together"]) }
    /**
     * Uses the theme's error color, unlike every other label in this object.
     */
    val removeLambda: @Composable () -> Unit = {
        Text(
            text = Localizer["Remove"],
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    /**
     * Open and Try Again share Done's RowScope form.
     */
    val openLambda: @Composable RowScope.() -> Unit = { Text(Localizer["Open"]) }
    val tryAgainLambda: @Composable RowScope.() -> Unit = { Text(Localizer["Try Again"]) }
}
