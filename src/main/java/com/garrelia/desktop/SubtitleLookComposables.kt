/*
 * Supplies fixed Compose label content for the subtitle menu and its timing, look and font panels.
 * Each value is a lambda that passes an English key to Localizer.localize and shows the result in
 * a Material 3 Text, so the lookup runs whenever the lambda is composed rather than once when the
 * object loads. Lambdas typed with a RowScope receiver fit row slots, and the plain no-argument
 * ones fit title slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Shared `@Composable` label content for the subtitle views: button captions and panel titles,
 * each a localized text label.
 */
internal object SubtitleLookComposables {

    // --- subtitles menu ---
    val menuDoneRowLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val subtitlesLambda: @Composable () -> Unit = { Text(Localizer.localize("Subtitles")) }
    /**
     * The key ends in the ellipsis character, not three periods, so translations must use that
     * exact key.
     */
    val importSubtitlesLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Import Subtitles…")) }
    val timingRowLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Timing…")) }
    val lookOfSubtitlesRowLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Look of Subtitles…")) }

    // --- timing panel ---
    val timingDoneRowLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    /**
     * This key has no ellipsis, so it is a separate lookup from the "Timing…" caption.
     */
    val timingLambda: @Composable () -> Unit = { Text(Localizer.localize("Timing")) }

    // --- look panel ---
    val asTheFileSaysLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("As the File Says")) }
    /**
     * The "Done" key is shared by all four panels, so one translation changes every Done label.
     */
    val lookDoneRowLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val lookOfSubtitlesLambda: @Composable () -> Unit = { Text(Localizer.localize("Look of Subtitles")) }
    val asAtFirstLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("As at First")) }

    // --- font panel ---
    val fontDoneRowLambda: @Composable RowScope.() -> Unit = { Text(Localizer.localize("Done")) }
    val fontLambda: @Composable () -> Unit = { Text(Localizer.localize("Font")) }
}
