package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

/**
 * Shared `@Composable` label content for the subtitle views: button captions and panel titles,
 * each a localized text label.
 */
internal object SubtitleLookComposables {

    // --- subtitles menu ---
    val menuDoneRowLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    /**
     * No RowScope receiver, so this fits slots that take a plain composable, such as a title. The
     * text is translated each time the lambda composes, not once when the object loads.
     */
    val subtitlesLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Subtitles")) }
    /**
     * The key passed to translate is this exact string, including the single ellipsis character.
     */
    val importSubtitlesLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Import Subtitles…")) }
    val timingRowLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Timing…")) }
    val lookOfSubtitlesRowLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Look of Subtitles…")) }

    // --- timing panel ---
    val timingDoneRowLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    val timingLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Timing")) }

    // --- look panel ---
    val asTheFileSaysLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("As the File Says")) }
    /**
     * This has the same text as the other Done labels but is a separate lambda for each panel.
     */
    val lookDoneRowLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    val lookOfSubtitlesLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Look of Subtitles")) }
    val asAtFirstLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("As at First")) }

    // --- font panel ---
    val fontDoneRowLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    val fontLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Font")) }
}
