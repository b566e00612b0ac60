package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReadingSettings
import androidx.compose.material3.Text as AppText

/**
 * Themes & Settings content for a picture book: a header with a close button,
 * then the page turn choice, the per-book settings lines and reverse page turning.
 */
@Composable
private fun PictureContent(book: BookRecord, singlePagesOnly: Boolean, forceSpreads: () -> Unit, close: () -> Unit) {
    // The theme local must hold a DesktopState here; any other value makes this cast throw.
    val controller = LocalAppTheme.current as DesktopState
    val current = ReadingSettingsStore.settingsFor(controller, book)
    val palette = MaterialTheme.colorScheme

    // Applies an edit to this book's reading settings.
    fun change(setter: (ReadingSettings) -> ReadingSettings) {
        // Reads the stored settings again at call time instead of using current, so each edit
        // builds on the latest saved values rather than on the snapshot from this composition.
        val settings = ReadingSettingsStore.settingsFor(controller, book)
        ReadingSettingsStore.update(controller, book, setter(settings))
    }

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Offsets the close button so the weighted, centered title sits near the middle of the
            // row.
            Spacer(Modifier.width(40.dp))
            AppText(
                Localizer.localize("Themes & Settings"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.Center,
            )
            IconButton(onClick = close) {
                closeIconContent(palette)
            }
        }
        // Scroll comes before padding, so the padding scrolls with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            labelled(Localizer.localize("Page Turn")) {
                settingsDropdown(current, controller, book)
            }
            // Keyed on controller and book, so the callback is rebuilt only when the book or
            // controller changes. It stays valid between those changes because change reads fresh
            // settings.
            curlSpeedLine(current, remember(controller, book) { ::change })
            spreadsLine(current, singlePagesOnly, forceSpreads, remember(controller, book) { ::change })
            toggleLine(
                title = Localizer.localize("Reverse Page Turning"),
                enabled = current.pageTurnReversed,
                description = if (current.pageTurnReversed) {
                    Localizer.localize("In this book, turning from left to right goes to the next page; the spine is on the right. Other books turn as before.")
                } else {
                    Localizer.localize("Turning from right to left goes to the next page; the spine is on the left. Reversed, it is for this book alone.")
                },
                onToggle = remember(controller, book) { { enabled: Boolean -> controller.updateBooleanSetting(book, enabled) } },
            )
        }
    }
}

/** Curl speed slider for this book's settings. */
@Composable
private fun curlSpeedLine(current: ReadingSettings, change: ((ReadingSettings) -> ReadingSettings) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f)) {
            Text(
                text = Localizer.localize("Curl Speed"),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(6.dp))
            // Every drag step writes through change, so the store is updated on each value, always
            // within 0 to 1.
            Slider(
                value = current.curlSpeed,
                onValueChange = { value -> change { it.copy(curlSpeed = value) } },
                valueRange = 0f..1f,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
