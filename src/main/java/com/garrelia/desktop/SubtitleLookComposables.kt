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
    val doneRowLambda206: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    /**
     * No RowScope receiver, so this fits slots that take a plain composable, such as a title. The
     * text is translated each time the lambda composes, not once when the object loads.
     */
    val subtitlesLambda206: @Composable () -> Unit = { TextLabel(Localizer.localize("Subtitles")) }
    /**
     * The key passed to translate is this exact string, including the single ellipsis character.
     */
    val importSubtitlesLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Import Subtitles…")) }
    val timingRowLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Timing…")) }
    val lookOfSubtitlesRowLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Look of Subtitles…")) }

    // --- timing panel ---
    val doneRowLambda224: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    val timingLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Timing")) }

    // --- look panel ---
    val asTheFileSaysLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("As the File Says")) }
    /**
     * This has the same text as the other Done labels but is a separate lambda for each panel.
     */
    val doneRowLambda286: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    val lookOfSubtitlesLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Look of Subtitles")) }
    val asAtFirstLambda: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("As at First")) }

    // --- font panel ---
    val doneRowLambda373: @Composable RowScope.() -> Unit = { TextLabel(Localizer.localize("Done")) }
    val fontLambda: @Composable () -> Unit = { TextLabel(Localizer.localize("Font")) }
}
