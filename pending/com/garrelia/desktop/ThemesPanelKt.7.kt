package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ReadingTheme
import androidx.compose.material3.Text as AppText

/**
 * Preview tile for one reading theme. Day/night pairs show both variants side by side; a context
 * menu opens from the keyboard shortcut or the pointer.
 */
@Composable
private fun ThemeTile(
    book: BookRecord,
    settings: ReadingSettings,
    theme: ReadingTheme,
    dark: Boolean,
    modifier: Modifier,
    rename: () -> Unit,
    onClick: () -> Unit,
) {
    val controller = LocalLibraryController.current
    val colors = MaterialTheme.colorScheme
    val palette = settings.paletteFor(theme, dark)
    val isSelected = settings.theme == theme
    val isDayNightPair = settings.isDayNightPair(theme)
    val dayPalette = settings.paletteFor(theme, false)
    val nightPalette = settings.paletteFor(theme, true)
    val sampleWeight = if (theme.isBold) FontWeight.Bold else FontWeight.Normal
    var menuOpen by remember { mutableStateOf(false) }
    // Called only for its side effect; the returned value is not used here.
    controller.themeRevision()
    val tileBackground = if (isDayNightPair) {
        Modifier.splitThemeBackground(
            toComposeColor(dayPalette.background),
            if (settings.hasBackgroundImage(theme, false)) themeBackgroundImage(theme, false) else null,
            settings.dayBackgroundFor(theme).imageFit,
            toComposeColor(nightPalette.background),
            if (settings.hasBackgroundImage(theme, true)) themeBackgroundImage(theme, true) else null,
            settings.backgroundFor(theme, true).imageFit,
        )
    } else {
        val image = if (settings.hasBackgroundImage(theme, dark)) themeBackgroundImage(theme, false) else null
        Modifier.background(toComposeColor(palette.background))
            .imageBackground(image, settings.backgroundFor(theme, dark).imageFit)
    }
    Box(modifier) {
        // The clip comes before the background so the fill follows the 14.dp corners, and the
        // border is drawn with the same shape. The border is 3.dp in the primary colour when
        // selected and 1.dp in faint onSurface otherwise.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 78.dp)
                .clip(RoundedCornerShape(14.dp))
                .then(tileBackground)
                .border(
                    if (isSelected) 3.dp else 1.dp,
                    if (isSelected) colors.primary else colors.onSurface.copy(alpha = 0.25f),
                    RoundedCornerShape(14.dp),
                )
                .testTag("theme-tile")
                .semantics {
                    selected = isSelected
                    // The label is reused as the accessibility description, so screen readers
                    // announce the same name shown on the tile.
                    contentDescription = themeLabel(settings, theme)
                }
                .onPreviewKeyEvent { event ->
                    if (ContextMenuShortcut.matches(event)) {
                        // Returning true consumes the shortcut so it goes no further; any other
                        // key returns false and is passed on.
                        menuOpen = true
                        true
                    } else {
                        false
                    }
                }
                .pointerInput(theme) {
                    // The loop never consumes events, so the click handler further in the chain
                    // still receives them. It runs until the coroutine is cancelled, which happens
                    // when the theme key changes or the tile leaves composition.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only a press with the secondary button opens the menu; primary
                            // clicks fall through to the click handler.
                            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                                menuOpen = true
                            }
                        }
                    }
                }
                .clickable(onClick = onClick)
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Day "A" is end-aligned in the left half and night "a" is start-aligned in the right
            // half, so together they read as "Aa" across the split background.
            if (isDayNightPair) {
                Row(Modifier.fillMaxWidth()) {
                    AppText(
                        text = "A",
                        modifier = Modifier.weight(1f),
                        color = toComposeColor(dayPalette.text),
                        fontSize = 26.sp,
                        fontWeight = sampleWeight,
                        fontFamily = FontFamily.Serif,
                        textAlign = TextAlign.End,
                    )
                    AppText(
                        text = "a",
                        modifier = Modifier.weight(1f),
                        color = toComposeColor(nightPalette.text),
                        fontSize = 26.sp,
                        fontWeight = sampleWeight,
                        fontFamily = FontFamily.Serif,
                        textAlign = TextAlign.Start,
                    )
                }
            } else {
                AppText(
                    text = "Aa",
                    color = toComposeColor(palette.text),
                    fontSize = 26.sp,
                    fontWeight = sampleWeight,
                    fontFamily = FontFamily.Serif,
                )
            }
            AppText(
                text = themeLabel(settings, theme),
                modifier = if (isDayNightPair) {
                    // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape.
                    // The 0.85 alpha backing keeps the label readable where it crosses both halves
                    // of the split background.
                    Modifier.clip(RoundedCornerShape(50))
                        .background(toComposeColor(palette.background).copy(alpha = 0.85f))
                        .padding(horizontal = 6.dp)
                } else {
                    Modifier.padding(horizontal = 4.dp)
                },
                color = toComposeColor(palette.text),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The menu is a sibling of the Column inside the Box, so it is placed relative to the
        // tile. Choosing Rename closes the menu before calling rename.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { AppText(text = "Rename") },
                onClick = {
                    menuOpen = false
                    rename()
                },
            )
        }
    }
}
