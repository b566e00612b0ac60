package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.TopBarLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.material3.Slider
import androidx.compose.material3.Text

/** The top-bar entry that saves the book's notes and highlights as JSON, Markdown or CSV ([NotesExporter.exportBookFile]). */
internal fun exportNotesEntry(app: AppState, record: BookRecord, ink: Color, menuState: MutableState<Boolean>): MenuEntries {
    val formats = listOf("JSON", "Markdown", "CSV").map { Localizer.localize("Export Notes & Highlights as %1\$@…", it) }
    fun export(mode: Int) {
        app.scope.launch { NotesExporter.exportBookFile(app, record, mode).takeIf { it.isNotEmpty() }?.let { app.showMessage(it) } }
    }
    return MenuEntries(formats.mapIndexed { mode, label -> label to { export(mode) } }) {
        var shown by menuState
        Box {
            IconButton(onClick = { shown = true }) { Icon(Icons.Outlined.IosShare, contentDescription = Localizer.localize("Export Notes & Highlights"), tint = ink) }
            DropdownMenu(expanded = shown, onDismissRequest = { shown = false }) {
                formats.forEachIndexed { mode, label -> DropdownMenuItem(text = { Text(label) }, onClick = { shown = false; export(mode) }) }
            }
        }
    }
}

/** Translucent surface color behind the reader's top and page bars: dark under light [ink], light under dark. */
@Composable
internal fun barBackground(ink: Color): Color =
    (if (ink.luminance() > 0.5f) darkColorScheme() else lightColorScheme()).surface.copy(alpha = 0.95f)

/**
 * Top bar of the reader: close button, title, the menu entries that fit the
 * measured width, an overflow dropdown for the rest, the optional imported-file
 * menu and the caller's trailing content.
 */
@Composable
internal fun ReaderTopBar(
    title: String,
    ink: Color,
    close: () -> Unit,
    items: List<MenuEntries>,
    imported: BookMenu? = null,
    menuState: MutableState<Boolean>,
    trailing: @Composable RowScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Until the first measurement the layout is computed for a 1000 dp bar. onSizeChanged then
    // sets the real width and triggers a recomposition.
    var width by remember { mutableStateOf(1000f) }
    val layout = fitTopBar(
        widthDp = width,
        entryCount = items.size,
        titleBesideMenu = true,
        titleFontSize = 24f,
    )
    var menuOpen by menuState
    // onSizeChanged reports pixels, and computeTopBar expects dp, so the width is converted with
    // the current density.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(barBackground(ink))
            .onSizeChanged { width = with(density) { it.width.toDp().value } }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(onClick = close) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = Localizer.localize("Close the Book"),
                tint = ink,
            )
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            color = ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Entries that fit the bar width render inline; the rest fold into
        // the overflow dropdown
        items.take(layout.shownCount).forEach { it.buttonContent() }
        // The overflow button only appears when at least one entry did not fit.
        if (layout.shownCount < items.size) {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(
                        Icons.Outlined.MoreHoriz,
                        contentDescription = Localizer.localize("More"),
                        tint = ink,
                    )
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                ) {
                    // All hidden entries are flattened into one list of label and action pairs.
                    // Each item closes the menu before running its action.
                    val overflow = items.drop(layout.shownCount).flatMap { it.menuItems }
                    overflow.forEach { (label, action) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                menuOpen = false
                                action()
                            },
                        )
                    }
                }
            }
        }
        if (imported != null) {
            ImportedFileMenu(imported, ink)
        }
        trailing()
    }
}

/** Dropdown of actions for an imported file; shows nothing when there are none. */
@Composable
internal fun ImportedFileMenu(imported: BookMenu, ink: Color) {
    // Without any actions there is no button at all, not an empty menu.
    if (imported.choices.isEmpty()) return
    Box(contentAlignment = Alignment.TopStart) {
        var fileMenuOpen by remember { mutableStateOf(false) }
        MenuOpenOverBooks(fileMenuOpen)
        IconButton(onClick = { fileMenuOpen = true }) {
            Icon(
                Icons.Outlined.MoreHoriz,
                contentDescription = Localizer.localize("What to Do with This File"),
                tint = ink,
            )
        }
        DropdownMenu(
            expanded = fileMenuOpen,
            onDismissRequest = { fileMenuOpen = false },
        ) {
            imported.choices.forEach { action ->
                DropdownMenuItem(
                    text = {
                        Text(
                            action.title,
                            color = if (action.destructive) {
                                MaterialTheme.colorScheme.error
                            } else {
                                Color.Unspecified
                            },
                        )
                    },
                    onClick = {
                        fileMenuOpen = false
                        action.run()
                    },
                )
            }
        }
    }
}

/**
 * Bottom bar of the reader: step buttons around a slider and, when wide
 * enough, the position label. With [whole] the slider seeks through the whole
 * book by fraction; otherwise it picks an index out of [count].
 */
@Composable
internal fun ReaderPageBar(
    text: String,
    ink: Color,
    atStart: Boolean,
    atEnd: Boolean,
    onStep: (Int) -> Unit,
    index: Int,
    count: Int,
    onSeek: (Int) -> Unit,
    whole: PageBar?,
) {
    val density = LocalDensity.current
    var wide by remember { mutableStateOf(true) }
    var sliderValue by remember { mutableStateOf<Float?>(null) }
    var committedFraction by remember { mutableStateOf<Float?>(null) }
    // Read through updated state so the delayed seek and the release handler call the latest page
    // bar, even though neither effect restarts when whole changes.
    val page by rememberUpdatedState(whole)
    // Seek once the dragged value has stayed put for a moment
    LaunchedEffect(sliderValue) {
        val target = sliderValue ?: return@LaunchedEffect
        // Every new drag value restarts this effect and cancels the wait, so the seek only fires
        // once the value has held for 350 ms. The committedFraction check skips a seek that the
        // release handler has already made for the same value.
        delay(350)
        if (sliderValue == target && committedFraction != target) {
            committedFraction = target
            page?.seek?.invoke(target)
        }
    }
    // Drop the committed value once it has settled and no drag is under way
    LaunchedEffect(committedFraction, sliderValue) {
        val target = committedFraction ?: return@LaunchedEffect
        // The committed value keeps the slider and label at the released position for 600 ms
        // instead of jumping back to whole.fraction before the seek is reflected. It is cleared
        // only when no drag is under way, so a new drag keeps it.
        delay(600)
        if (committedFraction == target && sliderValue == null) {
            committedFraction = null
        }
    }
    // While dragging, or just after a commit, the label previews the position for that fraction.
    // Otherwise it shows the caller's text.
    val label = if (whole != null) {
        (sliderValue ?: committedFraction)?.let { whole.label(it) } ?: text
    } else {
        text
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(barBackground(ink))
            .onSizeChanged { wide = TopBarLayout.isWide(with(density) { it.width.toDp().value }) }
            .padding(horizontal = if (wide) 16.dp else 12.dp, vertical = 2.dp)
            .height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (wide) 14.dp else 8.dp),
    ) {
        // The dimmed tint mirrors the disabled state at either end of the book.
        IconButton(onClick = { onStep(-1) }, enabled = !atStart) {
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                contentDescription = Localizer.localize("Previous"),
                tint = ink.copy(alpha = if (atStart) 0.3f else 1f),
            )
        }
        if (whole != null) {
            // The same actions are attached to the box and to the slider's semantics. Returning
            // true reports the action as handled.
            val actions = listOf(
                CustomAccessibilityAction(Localizer.localize("Next Chapter")) {
                    whole.stepChapter(1)
                    true
                },
                CustomAccessibilityAction(Localizer.localize("Previous Chapter")) {
                    whole.stepChapter(-1)
                    true
                },
            )
            CustomActionsBox(actions, Modifier.weight(1f)) {
                // Priority is the value being dragged, then the last committed value, then the
                // book's own fraction.
                val value = sliderValue ?: committedFraction ?: whole.fraction
                Slider(
                    value = value,
                    onValueChange = { sliderValue = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("reader.slider")
                        .semantics {
                            AccessibilityHelper.setDescriptions(
                                this,
                                Localizer.localize("Page"),
                                text,
                            )
                            customActions = actions
                        },
                    valueRange = 0f..1f,
                    onValueChangeFinished = {
                        sliderValue?.let {
                            // The debounced seek may already have gone to this fraction. Setting
                            // committedFraction afterwards still holds the slider there once
                            // sliderValue is cleared.
                            if (committedFraction != it) {
                                page?.seek?.invoke(it)
                            }
                            committedFraction = it
                        }
                        sliderValue = null
                    },
                )
            }
        } else {
            val sliderPos = sliderValue ?: index.toFloat()
            // Slider steps count only the stops between the ends, so count positions need count -
            // 2. For example, count 5 gives range 0..4 with 3 steps, which are stops 0,1,2,3,4.
            // With count 0 or 1 the range is forced to 0..1 so it is never empty, and the slider
            // is disabled.
            val stepCount = (count - 2).coerceAtLeast(0)
            // On release the dragged value is rounded to the nearest index, for example 2.6 seeks
            // to 3. The slider follows index again once sliderValue is cleared.
            Slider(
                value = sliderPos,
                onValueChange = { sliderValue = it },
                modifier = Modifier
                    .weight(1f)
                    .testTag("reader.slider")
                    .semantics {
                        AccessibilityHelper.setDescriptions(
                            this,
                            Localizer.localize("Chapter"),
                            text,
                        )
                    },
                enabled = count > 1,
                valueRange = 0f..(count - 1).coerceAtLeast(1).toFloat(),
                steps = stepCount,
                onValueChangeFinished = {
                    sliderValue?.let { onSeek(Math.round(it)) }
                    sliderValue = null
                },
            )
        }
        IconButton(onClick = { onStep(1) }, enabled = !atEnd) {
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = Localizer.localize("Next"),
                tint = ink.copy(alpha = if (atEnd) 0.3f else 1f),
            )
        }
        if (wide) {
            Text(
                text = label,
                modifier = Modifier.testTag("reader.position"),
                color = ink.copy(alpha = 0.75f),
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** Small "..." button that brings the hidden reader controls back. */
@Composable
internal fun ShowControlsButton(tint: Color, modifier: Modifier, show: () -> Unit) {
    IconButton(
        onClick = show,
        modifier = modifier.padding(top = 2.dp, end = 6.dp).size(40.dp, 32.dp),
    ) {
        Icon(
            imageVector = Icons.Outlined.MoreHoriz,
            contentDescription = Localizer.localize("Show Controls"),
            tint = tint.copy(alpha = 0.55f),
        )
    }
}

/**
 * Calls [onTap] after a pointer goes down and comes back up, without
 * consuming the events.
 */
internal fun Modifier.tapGestureModifier(onTap: () -> Unit): Modifier =
    pointerInput(Unit) {
        awaitEachGesture {
            // Taps still count when a child has already consumed the down event.
            // waitForUpOrCancellation returns null when the gesture is cancelled, so a cancelled
            // press never calls onTap.
            awaitFirstDown(requireUnconsumed = false)
            if (waitForUpOrCancellation() != null) {
                onTap()
            }
        }
    }

/** How many of a top bar's entries fit beside its title; the rest go to the overflow menu. */
internal data class TopBarFit(val shownCount: Int)

/**
 * Fits [entryCount] 48 dp entry buttons into a bar [widthDp] wide after the 48 dp close button and
 * the 24 dp of padding, keeping room for a title of about eight characters at [titleFontSize] when
 * [titleBesideMenu], and for the 48 dp overflow button once any entry is left out.
 */
internal fun fitTopBar(widthDp: Float, entryCount: Int, titleBesideMenu: Boolean, titleFontSize: Float): TopBarFit {
    val button = 48f
    val title = if (titleBesideMenu) titleFontSize * 0.6f * 8 else 0f
    val room = widthDp - 24f - button - title
    if (room >= entryCount * button) return TopBarFit(entryCount)
    // One slot goes to the overflow button.
    val shown = ((room - button) / button).toInt().coerceIn(0, entryCount)
    return TopBarFit(shown)
}

/** What the page bar's slider shows when it runs through the whole book by fraction. */
class PageBar(
    /** How far through the book the reader is, 0 to 1. */
    val fraction: Float,
    /** The position text for a fraction the slider is dragged to. */
    val label: (Float) -> String,
    /** Goes to a fraction of the book. */
    val seek: ((Float) -> Unit)?,
    /** Goes to the next (1) or previous (-1) chapter. */
    val stepChapter: (Int) -> Unit,
)

/** A box whose semantics offer [actions], around [content]. */
@Composable
internal fun CustomActionsBox(actions: List<CustomAccessibilityAction>, modifier: Modifier, content: @Composable () -> Unit) {
    Box(modifier.semantics { customActions = actions }) { content() }
}
