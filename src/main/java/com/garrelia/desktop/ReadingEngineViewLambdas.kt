/*
 * Holds stored composable lambdas that render localized labels for the reading engine views, so
 * callers pass a ready value instead of writing a new lambda at each call site. The button labels
 * take a RowScope receiver to fit a button's content slot and look up their text through Localizer
 * whenever they compose.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garrelia.core.engine.DownloadPrompt
import com.garrelia.core.localization.Localizer

/** Label lambdas used by the reading engine views. */
internal object ReadingEngineViewLambdas {
    val downloadLabelContent: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Download")) }
    val notNowLabelContent: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Not Now")) }
    /**
     * Unlike the button labels, this one takes no RowScope receiver and gets its text from
     * DownloadPrompt.title() rather than a Localizer key.
     */
    val fallbackTextContent: @Composable () -> Unit =
        @Composable { Text(DownloadPrompt.title()) }
    val stopLabelContent: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Stop")) }
    val tryAgainLabelContent: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Try Again")) }
    val removeLabelContent: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Remove")) }
    val removeLabelContent2: @Composable RowScope.() -> Unit =
        @Composable { Text(Localizer.localize("Remove")) }
}
