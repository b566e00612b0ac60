package com.garrelia.desktop

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garrelia.core.model.BookRecord

@Composable
fun ThemesPanel(
    book: BookRecord,
    previewText: String?,
    bookLanguages: List<String>,
    picturePages: Boolean = false,
    singlePagesOnly: Boolean = false,
    forceSpreads: () -> Unit = {},
    close: () -> Unit,
) {
    val controller = LocalAppTheme.current
    val density = LocalDensity.current
    val profile = BookSettingsUpdater.profileOf(controller)
    // Both sizes stay Zero until the positioner's first report.
    val panelSize = remember { mutableStateOf(IntSize.Zero) }
    val pageSize = remember { mutableStateOf(IntSize.Zero) }
    // The positioner reports the window and popup sizes back so the panel can be laid out.
    val positioner = remember {
        // Remembered so one positioner, with its callback into these state holders, survives
        // recomposition.
        SizeReportingPositioner { windowSize, popupSize ->
            updatePanelSizes(panelSize, pageSize, windowSize, popupSize)
        }
    }

    Popup(
        popupPositionProvider = positioner,
        properties = PopupProperties(focusable = false),
    ) {
        themesPanelOverlay(
            density = density,
            panelSize = panelSize,
            pageSize = pageSize,
            close = close,
            profile = profile,
            picturePages = picturePages,
            book = book,
            singlePagesOnly = singlePagesOnly,
            forceSpreads = forceSpreads,
            previewText = previewText,
            bookLanguages = bookLanguages,
        )
    }
}

// Treats the scheme as dark when the perceived brightness of its background is below one half.
private fun ColorScheme.isDarkScheme(): Boolean {
    // Weights sum to 1, so white scores 1.0; background (0.2, 0.3, 0.4) scores 0.2815 and counts
    // as dark, while exactly 0.5 does not.
    return background.red * 0.299f + background.green * 0.587f + background.blue * 0.114f < 0.5f
}
