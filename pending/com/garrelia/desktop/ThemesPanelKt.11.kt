package com.garrelia.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReaderPanelCorner
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme

private fun setWindowSize(state: MutableState<IntSize>, value: IntSize) {
    state.value = value
}

/**
 * Both sizes are written in one call, overlay first, so a reader of the pair sees them updated
 * together.
 */
private fun onSizesMeasured(
    overlaySize: MutableState<IntSize>,
    windowSize: MutableState<IntSize>,
    overlay: IntSize,
    window: IntSize,
) {
    setOverlaySize(overlaySize, overlay)
    setWindowSize(windowSize, window)
}

// Places the panel in the chosen corner of the measured overlay area, over a scrim that closes it.
@Composable
private fun ThemesPanelOverlay(
    density: Density,
    overlaySize: MutableState<IntSize>,
    windowSize: MutableState<IntSize>,
    onClose: () -> Unit,
    corner: ReaderPanelCorner,
    showSecondary: Boolean,
    record: BookRecord,
    secondaryEnabled: Boolean,
    onAction: () -> Unit,
    label: String,
    options: List<String>,
) {
    // Nothing is drawn until the overlay has been measured with both sides positive, so the panel
    // is never sized from a zero area.
    if (getOverlaySize(overlaySize).width > 0 && getOverlaySize(overlaySize).height > 0) {
        val panelWidth = with(density) { getOverlaySize(overlaySize).width.toDp() }
        val panelHeight = with(density) { getOverlaySize(overlaySize).height.toDp() }
        // The window counts as landscape only when its width is strictly greater than its height,
        // so a square window gets the portrait limit.
        val maxHeight = ThemesPanelMetrics.maxHeight(
            panelHeight,
            getWindowSize(windowSize).width > getWindowSize(windowSize).height,
        )
        Box(modifier = Modifier.size(panelWidth, panelHeight)) {
            // Transparent scrim: clicking outside the panel closes it
            Box(
                Modifier
                    .matchParentSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClickLabel = Localizer.localize("Close Themes & Settings"),
                        onClick = onClose,
                    )
                    .semantics { contentDescription = Localizer.localize("Close Themes & Settings") },
            )
            // Padding comes before width, so the margins lie outside the drawn surface: the
            // visible panel is exactly ThemesPanelMetrics.width(panelWidth) wide, and the margins
            // keep it clear of the overlay edges.
            Surface(
                modifier = Modifier
                    .align(
                        when {
                            // A corner that is not top is bottom, and one that is not start is
                            // end, so these three checks plus the fallback cover all four corners.
                            corner.isTop && corner.isStart -> Alignment.TopStart
                            corner.isTop -> Alignment.TopEnd
                            corner.isStart -> Alignment.BottomStart
                            else -> Alignment.BottomEnd
                        }
                    )
                    .padding(start = 16.dp, top = 64.dp, end = 16.dp, bottom = 60.dp)
                    .width(ThemesPanelMetrics.width(panelWidth).dp)
                    .heightIn(max = maxHeight.dp),
                shape = RoundedCornerShape(22.dp),
                tonalElevation = 3.dp,
                shadowElevation = 24.dp,
                border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)),
                color = if (isDarkScheme(MaterialTheme.colorScheme)) Color(0xFF1C1C1E) else Color(0xFFF2F2F7),
            ) {
                // Both branches get onClose, so either view can dismiss the whole overlay.
                if (showSecondary) {
                    SecondaryPanelContent(record, secondaryEnabled, onAction, onClose)
                } else {
                    PanelContent(record, label, options, maxHeight, onClose)
                }
            }
        }
    }
}

private fun updateSettings(
    appState: AppState,
    record: BookRecord,
    transform: (ReadingSettings) -> ReadingSettings,
) {
    updateBookReadingSettings(appState, record, transform)
}

/**
 * Null is a valid stored value here, separate from true and false.
 */
private fun getChoice(state: MutableState<Boolean?>): Boolean? = state.value

private fun setChoice(state: MutableState<Boolean?>, value: Boolean?) {
    state.value = value
}

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedTheme(state: MutableState<ReadingTheme>): ReadingTheme = state.value

private fun setSelectedTheme(state: MutableState<ReadingTheme>, theme: ReadingTheme) {
    state.value = theme
}

private fun isActive(state: MutableState<Boolean>): Boolean = state.value

private fun setActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun CloseIcon(scheme: ColorScheme) {
    Icon(
        Icons.Outlined.Close,
        contentDescription = Localizer.localize("Close"),
        tint = scheme.onSurface.copy(alpha = 0.6f),
    )
}

/**
 * This changes only the panel's local selection; the book's settings are untouched until
 * applyThemeToBook runs.
 */
private fun selectTheme(theme: ReadingTheme, selectedTheme: MutableState<ReadingTheme>) {
    setSelectedTheme(selectedTheme, theme)
}

/**
 * This persists the theme into the book's reading settings through withTheme, unlike selectTheme.
 */
private fun applyThemeToBook(theme: ReadingTheme, appState: AppState, record: BookRecord) {
    updateSettings(appState, record) { settings -> settings.withTheme(theme) }
}

/**
 * This resets the local selection to the book's stored theme without writing anything back.
 */
private fun selectCurrentTheme(settings: ReadingSettings, selectedTheme: MutableState<ReadingTheme>) {
    setSelectedTheme(selectedTheme, settings.theme)
}

/**
 * This applies the book's current stored theme again rather than a selected one.
 */
private fun reapplyCurrentTheme(appState: AppState, record: BookRecord, settings: ReadingSettings) {
    applyBookTheme(appState, record, settings.theme)
}

@Composable
private fun RowScope.RestoreThemeLabel(settings: ReadingSettings) {
    // A named theme offers removing the name; any other offers a restore.
    PanelText(
        text = if (settings.theme.isNamed) Localizer.localize("Remove the Name") else Localizer.localize("Restore"),
        style = MaterialTheme.typography.bodySmall,
    )
}

private fun expand(state: MutableState<Boolean>) {
    setExpanded(state, true)
}
