package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Single-instance composable lambdas used by `ThemesPanel`, created once and
 * shared instead of being rebuilt on every recomposition.
 */
internal object ThemesPanelLambdas {
    // "Rename…" label in bodySmall style
    val renameRowLambda: @Composable RowScope.() -> Unit = { renameRowContent() }

    // "Reset to Defaults" label
    val resetDefaultsLambda: @Composable RowScope.() -> Unit = { resetDefaultsContent() }

    // "Use These Settings for All Books" label
    val useForAllLambda: @Composable RowScope.() -> Unit = { useForAllContent() }

    // "OK" label
    val okLambda: @Composable RowScope.() -> Unit = { okContent() }

    // "Support Calibre Reader" label
    val supportLambda: @Composable () -> Unit = { supportContent() }

    // Text shown next to the support label
    val contentLambda: @Composable () -> Unit = { contentLabelContent() }

    // "Rename…" label
    val renameDialogLambda: @Composable () -> Unit = { renameDialogContent() }

    // "Rename" label
    val renameButtonLambda: @Composable RowScope.() -> Unit = { renameButtonContent() }

    // "Cancel" label
    val cancelLambda: @Composable RowScope.() -> Unit = { cancelContent() }

    // "Rename Theme" label
    val renameThemeLambda: @Composable () -> Unit = { renameThemeContent() }

    /**
     * The RowScope receiver is not read in the body. It only restricts calls to row content, such
     * as renameRowLambda.
     */
    @Composable
    private fun RowScope.renameRowContent() {
        // This uses the same "Rename…" key as renameDialogContent, but only this one applies
        // bodySmall. That is why the two labels are kept separate.
        Text(Localizer.localize("Rename…"), style = MaterialTheme.typography.bodySmall)
    }

    @Composable
    private fun RowScope.resetDefaultsContent() {
        // Localizer.localize runs each time the label composes, not when the shared lambda is
        // created, so a single lambda instance does not fix the text.
        Text(Localizer.localize("Reset to Defaults"))
    }

    @Composable
    private fun RowScope.useForAllContent() {
        Text(Localizer.localize("Use These Settings for All Books"))
    }

    @Composable
    private fun RowScope.okContent() {
        Text(Localizer.localize("OK"))
    }

    @Composable
    private fun supportContent() {
        Text(Localizer.localize("Support Calibre Reader"))
    }

    @Composable
    private fun contentLabelContent() {
        // This text comes from supportRowText() rather than a fixed key, so it is not passed
        // through Localizer here.
        Text(darkThemeNote)
    }

    @Composable
    private fun renameDialogContent() {
        Text(Localizer.localize("Rename…"))
    }

    @Composable
    private fun RowScope.renameButtonContent() {
        Text(Localizer.localize("Rename"))
    }

    @Composable
    private fun RowScope.cancelContent() {
        Text(Localizer.localize("Cancel"))
    }

    @Composable
    private fun renameThemeContent() {
        Text(Localizer.localize("Rename Theme"))
    }
}
