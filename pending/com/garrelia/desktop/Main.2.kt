package com.garrelia.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

internal val LocalAppState = compositionLocalOf { defaultState() }
internal val LocalNavigator = compositionLocalOf { defaultNavigator() }
// Holds the density from before the UI scale was applied; null outside an AppTheme.
private val LocalUiScale = staticCompositionLocalOf<Density?> { defaultDensity() }

@Composable
internal fun AppTheme(state: LibraryController? = null, darkLook: Boolean? = null, content: @Composable () -> Unit) {
    // An explicit darkLook overrides appLooksDark().
    val dark = darkLook ?: appLooksDark()
    val brand = Color(0xFF0A84FF)
    // Make the user's font choice the app's typeface too.
    val uiFont = state?.let { s ->
        s.settings.read()
        // With no font chosen, uiFont is null and the default typography is used.
        s.font?.let { s.uiFontFamily }
    }
    val baseTypography = Typography()
    // Only fontFamily is replaced; sizes, weights and spacing of all fifteen styles stay at the
    // defaults.
    val uiTypography = if (uiFont == null) baseTypography else baseTypography.copy(
        displayLarge = baseTypography.displayLarge.copy(fontFamily = uiFont),
        displayMedium = baseTypography.displayMedium.copy(fontFamily = uiFont),
        displaySmall = baseTypography.displaySmall.copy(fontFamily = uiFont),
        headlineLarge = baseTypography.headlineLarge.copy(fontFamily = uiFont),
        headlineMedium = baseTypography.headlineMedium.copy(fontFamily = uiFont),
        headlineSmall = baseTypography.headlineSmall.copy(fontFamily = uiFont),
        titleLarge = baseTypography.titleLarge.copy(fontFamily = uiFont),
        titleMedium = baseTypography.titleMedium.copy(fontFamily = uiFont),
        titleSmall = baseTypography.titleSmall.copy(fontFamily = uiFont),
        bodyLarge = baseTypography.bodyLarge.copy(fontFamily = uiFont),
        bodyMedium = baseTypography.bodyMedium.copy(fontFamily = uiFont),
        bodySmall = baseTypography.bodySmall.copy(fontFamily = uiFont),
        labelLarge = baseTypography.labelLarge.copy(fontFamily = uiFont),
        labelMedium = baseTypography.labelMedium.copy(fontFamily = uiFont),
        labelSmall = baseTypography.labelSmall.copy(fontFamily = uiFont),
    )
    // Scale the density by the user's UI scale, keeping fontScale. LocalUiScale keeps the outermost
    // unscaled density so ReaderUnzoomed can restore it.
    val base = LocalDensity.current
    // Without a controller the scale is 1, so density is unchanged. For example, density 2.0 at
    // scale 1.25 gives 2.5, while fontScale stays as it was.
    val uiScale = state?.uiScale ?: 1f
    // Reuse a density stored by an enclosing AppTheme so nested themes keep the outermost unscaled
    // density; otherwise ReaderUnzoomed would restore an already-scaled one.
    val baseScale = LocalUiScale.current ?: base
    CompositionLocalProvider(
        LocalDensity provides Density(base.density * uiScale, base.fontScale),
        LocalUiScale provides baseScale,
    ) {
        MaterialTheme(
            colorScheme = if (dark) darkColorScheme(primary = brand) else lightColorScheme(primary = brand),
            typography = uiTypography,
            content = content,
        )
    }
}

// Render `content` at the unscaled density stored in LocalUiScale, undoing the UI scale. Without a
// stored density the content is rendered as is.
@Composable
internal fun ReaderUnzoomed(content: @Composable () -> Unit) {
    val baseScale = LocalUiScale.current
    if (baseScale == null) {
        content()
    } else {
        // The stored density also carries its own fontScale, so both values revert together.
        CompositionLocalProvider(LocalDensity provides baseScale) {
            content()
        }
    }
}

@Composable
private fun AppDialogs() {
    val state = LocalAppState.current
    state.deferredTask?.let { soundArchiveDialog(it) }
    importOverlays()
    state.deferredReader?.let { NotesImportDialog(it) }
    state.audioPlayer?.let { ThemeArrivalDialog(it) }
    state.backgroundColor?.let { text ->
        val clear = remember(state) { { state.clearMessage() } }
        AlertDialog(onDismissRequest = clear, confirmButton = { dismissButton(state) }, title = { dialogTitle(state) }, text = { dialogText(text) })
    }
    // This is checked separately from the message above, so both dialogs can be composed at once.
    state.currentPage?.let { error ->
        val navigator = LocalNavigator.current
        val clear = remember(state) { { state.clearError() } }
        AlertDialog(
            onDismissRequest = clear,
            confirmButton = { confirmButton(state, navigator) },
            dismissButton = { cancelButton(state) },
            title = { errorDialogTitle() },
            text = { errorDialog(error) },
        )
    }
    ReadAloudProblemAlert()
    DeviceBookPresentations()
}
