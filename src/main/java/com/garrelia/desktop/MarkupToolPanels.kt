package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.markup.TextAlignment
import com.garrelia.core.markup.StickerStore
import com.garrelia.core.markup.BoxShape
import com.garrelia.core.markup.ColorMath
import com.garrelia.core.markup.EditSession
import com.garrelia.core.markup.ImageCache
import com.garrelia.core.markup.InkRect
import com.garrelia.core.markup.LabelLayout
import com.garrelia.core.markup.ListStyle
import com.garrelia.core.markup.MarkupFormat
import com.garrelia.core.markup.MarkupRuler
import com.garrelia.core.markup.MarkupToolbox
import com.garrelia.core.markup.ParagraphChange
import com.garrelia.core.markup.Positioning
import com.garrelia.core.markup.Selection
import com.garrelia.core.markup.ShapeLayout
import com.garrelia.core.markup.StickerFactory
import com.garrelia.core.markup.StickyStyleSlot
import com.garrelia.core.markup.StrokeController
import com.garrelia.core.markup.TextBox
import com.garrelia.core.markup.TextStyleChange
import com.garrelia.core.markup.TextStyleSlot
import com.garrelia.core.markup.Tool
import com.garrelia.core.markup.ToolPalette
import com.garrelia.core.markup.ZoomConverter
import com.garrelia.core.markup.applyFormatting
import com.garrelia.core.markup.palette
import com.garrelia.core.model.FontFace
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.Scope
import com.garrelia.core.model.roundHalfUp
import org.jetbrains.skia.Image as SkiaImage
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.roundToInt
import androidx.compose.material3.Text

/**
 * The options of the tool in hand, under the markup tools: its colours (and any other of the
 * palette), its widths, the highlighter's mark and opacity, the ruler, and the editor's last
 * message ("Line", "Erased", a recognised shape).
 */
@Composable
internal fun MarkupToolOptions(markup: DesktopMarkupEditor, isPdf: Boolean, ruler: MutableState<Boolean>, paletteOpen: MutableState<Boolean>) {
    markup.revision
    val editor = markup.document
    val kind = editor.tool.tool
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        editor.tool.palette(kind)?.let { tools ->
            fun choose(chosen: ToolPalette) {
                editor.setTool(editor.tool.withPalette(chosen, kind))
                markup.revision++
            }
            tools.colors.forEachIndexed { i, entry ->
                ColourSwatch(entry, selected = i == tools.color) { choose(tools.copy(color = i)) }
            }
            PaletteMenu(paletteOpen) { hex -> choose(tools.withColorAndWidth(hex, tools.selectedWidth)) }
            Spacer(Modifier.width(8.dp))
            tools.widths.forEachIndexed { i, width ->
                WidthDot(width, selected = i == tools.width) { choose(tools.copy(width = i)) }
            }
        }
        if (kind == Tool.highlighter) {
            HighlighterOptions(editor.tool.toHighlighterSettings(), snaps = isPdf) { settings ->
                val chosen = MarkupToolbox.fromHighlighterSettings(settings)
                editor.setTool(
                    editor.tool.copy(
                        highlighterMark = chosen.highlighterMark,
                        highlighterOpacity = chosen.highlighterOpacity,
                        highlighterSnapsToText = chosen.highlighterSnapsToText,
                    ),
                )
                markup.revision++
            }
        }
        Spacer(Modifier.weight(1f))
        editor.statusMessage?.let {
            Text(it, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        }
        markup.history.line?.let { line ->
            // A press squares the ruler to the nearest eighth of a turn, then turns it on by one.
            TextButton(onClick = {
                markup.history.line = line.snapToAngle().takeIf { it != line } ?: line.copy(angle = line.angle - PI / 4)
                markup.revision++
            }) { Text(Localizer.localize("%1\$@°", line.angleDegrees)) }
        }
        IconButton(
            onClick = { ruler.value = !ruler.value },
            modifier = Modifier.semantics {
                AccessibilitySemantics.setDescriptions(this, null, if (ruler.value) Localizer.localize("On") else Localizer.localize("Off"))
            },
        ) {
            Icon(
                Icons.Outlined.Straighten,
                Localizer.localize("Ruler"),
                tint = if (ruler.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A round swatch of a palette entry ("#RRGGBB", or a tape's "pattern:kind:#RRGGBB"). */
@Composable
private fun ColourSwatch(entry: String, selected: Boolean, onClick: () -> Unit) {
    val argb = ColorMath.parseHexColor(entry.substringAfterLast(':'))?.let { it or 0xFF000000L } ?: 0xFFFFFFFFL
    Box(
        Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(Color(argb.toInt()))
            .border(
                if (selected) 3.dp else 1.dp,
                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                CircleShape,
            )
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick)
            .semantics { contentDescription = entry },
    )
}

/** A dot as thick as a width of the tool. */
@Composable
private fun WidthDot(width: Double, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(28.dp).clip(CircleShape).clickable(onClick = onClick)
            .semantics { contentDescription = Localizer.localize("Width %1\$@", width) },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size((2 + width * 0.6).coerceAtMost(22.0).dp)
                .clip(CircleShape)
                .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant),
        )
    }
}

/** The whole palette of colours, six a row, to pick one that the tool does not hold yet. */
@Composable
private fun PaletteMenu(openState: MutableState<Boolean>, onChoose: (String) -> Unit) {
    var open by openState
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Outlined.Palette, Localizer.localize("Colours")) }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            for (row in palette.chunked(6)) {
                Row(Modifier.padding(horizontal = 8.dp, vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (hex in row) ColourSwatch(hex, selected = false) { open = false; onChoose(hex) }
                }
            }
        }
    }
}

/**
 * The format bar of text boxes and sticky notes, shown while one is written in or selected: the
 * tabs of [StyleProperty] and the controls of the open tab. Changes go to the box being written in
 * through its edit session, otherwise to the selected boxes as a whole.
 */
@Composable
internal fun TextFormatBar(markup: DesktopMarkupEditor) {
    markup.revision
    val editor = markup.document
    val session = markup.layout.session
    val box = session?.document ?: editor.selection.boxes.firstNotNullOfOrNull { editor.findTextBox(it) }
    // With the text tools in hand the bar keeps its room, so the page does not move under the pointer.
    val bar = Modifier.fillMaxWidth().height(108.dp).background(MaterialTheme.colorScheme.surface)
    if (box == null) {
        if (editor.tool.tool == Tool.text || editor.tool.tool == Tool.sticky) Spacer(bar)
        return
    }
    var tab by remember { mutableStateOf(StyleProperty.styling) }
    val style = session?.currentStyle ?: box.currentStyle()
    // A locked box keeps its looks.
    val enabled = session != null || !editor.selectionHasLocked()
    fun done() { markup.revision++ }
    // Words: those selected in the box being written in, or whole boxes.
    fun restyle(change: TextStyleChange) {
        if (session != null) editor.applyStyle(change) else TextBoxesUpdateRef(editor)({ it.applyStyle(change) })
        done()
    }
    // Paragraphs: those touched by the caret, or all of each box.
    fun reformat(format: MarkupFormat?, change: ParagraphChange) {
        if (session != null) {
            if (format == null || !applyFormatting(editor, format)) editor.applyFormat(change)
        } else {
            TextFormatBarUpdateRef(enabled, editor)({ it.applyChange(change) })
        }
        done()
    }
    // The box itself (shape, spacing, note colour): the box being written in and the one kept alike.
    fun reshape(selected: ((TextBox) -> TextBox) -> Unit, transform: (TextBox) -> TextBox) {
        if (session != null) {
            session.update(transform)
            editor.getSelectedId()?.let { editor.updateTextBlock(it, markup.layout.activePage, transform) }
        } else {
            selected(transform)
        }
        done()
    }
    Column(bar.padding(horizontal = 8.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            for (property in StyleProperty.entries) {
                BarButton(onClick = { tab = property }) {
                    Text(
                        styleLabel(property),
                        color = if (property == tab) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (property == tab) FontWeight.Bold else null,
                    )
                }
            }
            Spacer(Modifier.width(16.dp))
            BarButton(onClick = {
                if (session != null) markup.layout.finishEditing(commit = true) else editor.setSelection(Selection())
                done()
            }, content = MarkupTextSingletons.doneLabel)
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            when (tab) {
                StyleProperty.font -> {
                    MarkupTextSingletons.fontText()
                    for (family in FontFace.entries) {
                        BarButton(onClick = { restyle(TextStyleChange.Font(Scope.Writing, family)) }) {
                            Text(
                                family.displayName,
                                fontFamily = FontLoader.genericFontFamily(family),
                                color = if (style.writing == family) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    }
                }
                StyleProperty.size -> {
                    // Sizes go in whole points, as the page shows them.
                    val zoom = style.sizePercent ?: box.currentStyle().sizePercent ?: -15
                    BarButton(onClick = { restyle(TextStyleChange.Size(ZoomConverter.stepZoom(zoom, -1).first)) }, content = MarkupTextSingletons.minusText)
                    Text(Localizer.localize("%1\$@ pt", roundHalfUp(ZoomConverter.zoomToScale(zoom)).toInt()))
                    BarButton(onClick = { restyle(TextStyleChange.Size(ZoomConverter.stepZoom(zoom, 1).first)) }, content = MarkupTextSingletons.plusText)
                }
                StyleProperty.colour -> {
                    for (hex in palette) ColourSwatch(hex, selected = hex.equals(style.color, ignoreCase = true)) { restyle(TextStyleChange.Color(hex)) }
                    HexField { restyle(TextStyleChange.Color(it)) }
                    if (box.kind == Positioning.sticky) {
                        Spacer(Modifier.width(8.dp))
                        MarkupTextSingletons.noteColourText()
                        for (hex in editor.tool.sticky.colors) {
                            ColourSwatch(hex, selected = hex.equals(box.fillColor, ignoreCase = true)) {
                                reshape(TextBoxesUpdateRef(editor)) { it.copy(fillColor = hex) }
                            }
                        }
                    }
                }
                StyleProperty.highlight -> {
                    MarkupTextSingletons.highlightText()
                    BarButton(onClick = { restyle(TextStyleChange.Highlight(null)) }) { Text(Localizer.localize("None")) }
                    for (hex in editor.tool.highlighter.colors) {
                        ColourSwatch(hex, selected = hex.equals(style.highlight, ignoreCase = true)) { restyle(TextStyleChange.Highlight(hex)) }
                    }
                }
                StyleProperty.align -> {
                    val formats = mapOf(TextAlignment.leading to MarkupFormat.alignLeft, TextAlignment.center to MarkupFormat.centre, TextAlignment.trailing to MarkupFormat.alignRight)
                    for (alignment in TextAlignment.entries) {
                        BarButton(onClick = { reformat(formats[alignment], ParagraphChange.Align(alignment)) }) { Text(alignment.label()) }
                    }
                }
                StyleProperty.list -> {
                    val lists = listOf(
                        Triple(MarkupFormat.bullets, ListStyle.bullet, "Bullets"),
                        Triple(MarkupFormat.numbers, ListStyle.numbered, "Numbers"),
                        Triple(MarkupFormat.checklist, ListStyle.checklist, "Checklist"),
                    )
                    for ((format, list, label) in lists) {
                        BarButton(onClick = { reformat(format, ParagraphChange.List(list)) }) { Text(Localizer.localize(label)) }
                    }
                    BarButton(onClick = { reformat(MarkupFormat.outdent, ParagraphChange.Indent(-1)) }, content = MarkupTextSingletons.outdentText)
                    BarButton(onClick = { reformat(MarkupFormat.indent, ParagraphChange.Indent(1)) }, content = MarkupTextSingletons.indentText)
                }
                StyleProperty.box -> {
                    for (shape in BoxShape.entries) {
                        BarButton(onClick = { reshape(TextFormatBarUpdateRef(enabled, editor)) { it.copy(shape = shape) } }) {
                            Text(shape.label, color = if (box.shape == shape) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                        }
                    }
                }
                StyleProperty.spacing -> {
                    val lines = box.lineHeight ?: 1.2
                    Stepper(Localizer.localize("Lines %1\$@", "%.1f".format(lines))) { step ->
                        reshape(TextFormatBarUpdateRef(enabled, editor)) { it.copy(lineHeight = ((it.lineHeight ?: 1.2) + step * 0.1).coerceIn(0.8, 3.0)) }
                    }
                    Stepper(Localizer.localize("Paragraphs %1\$@", "%.1f".format(box.paragraphSpacing))) { step ->
                        reshape(TextFormatBarUpdateRef(enabled, editor)) { it.copy(paragraphSpacing = (it.paragraphSpacing + step * 0.5).coerceIn(0.0, 3.0)) }
                    }
                    Stepper(Localizer.localize("Letters %1\$@", "%.2f".format(box.letterSpacing))) { step ->
                        reshape(TextFormatBarUpdateRef(enabled, editor)) { it.copy(letterSpacing = (it.letterSpacing + step * 0.02).coerceIn(0.0, 0.3)) }
                    }
                }
                StyleProperty.styling -> {
                    val toggles = listOf(
                        Triple(MarkupFormat.bold, style.bold == true, "Bold"),
                        Triple(MarkupFormat.italic, style.italic == true, "Italic"),
                        Triple(MarkupFormat.underline, style.underline == true, "Underline"),
                        Triple(MarkupFormat.strikethrough, style.strikethrough == true, "Strikethrough"),
                    )
                    for ((format, on, label) in toggles) {
                        BarButton(onClick = {
                            if (session != null) applyFormatting(editor, format) else restyle(toggled(format, !on))
                            done()
                        }) {
                            Text(
                                Localizer.localize(label),
                                color = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (format == MarkupFormat.bold || on) FontWeight.Bold else null,
                                fontStyle = if (format == MarkupFormat.italic) FontStyle.Italic else null,
                                textDecoration = when (format) {
                                    MarkupFormat.underline -> TextDecoration.Underline
                                    MarkupFormat.strikethrough -> TextDecoration.LineThrough
                                    else -> null
                                },
                            )
                        }
                    }
                    BarButton(onClick = { restyle(TextStyleChange.Plain) }, content = { MarkupTextSingletons.restoreStylesText() })
                    // The box's looks become those of the next ones made.
                    BarButton(onClick = {
                        editor.setTool(
                            if (box.kind == Positioning.sticky) editor.tool.copy(stickyStyle = StickyStyleSlot.sanitizeStyle(box))
                            else editor.tool.copy(textStyle = TextStyleSlot.resetStyle(box)),
                        )
                        done()
                    }, content = { MarkupTextSingletons.newTextBoxesText() })
                }
            }
        }
    }
}

/** The style change a format button makes to whole boxes. */
private fun toggled(format: MarkupFormat, on: Boolean): TextStyleChange = when (format) {
    MarkupFormat.italic -> TextStyleChange.Italic(on)
    MarkupFormat.underline -> TextStyleChange.Underline(on)
    MarkupFormat.strikethrough -> TextStyleChange.Strikethrough(on)
    else -> TextStyleChange.Bold(on)
}

private fun styleLabel(property: StyleProperty): String = Localizer.localize(
    when (property) {
        StyleProperty.font -> "Font"
        StyleProperty.size -> "Size"
        StyleProperty.colour -> "Colour"
        StyleProperty.highlight -> "Highlight"
        StyleProperty.align -> "Alignment"
        StyleProperty.list -> "Lists"
        StyleProperty.box -> "Box"
        StyleProperty.spacing -> "Spacing"
        StyleProperty.styling -> "Style"
    },
)

/** A button of the bar that leaves the keys with the box being written in. */
@Composable
private fun BarButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.focusProperties { canFocus = false }, content = content)
}

/** A value with − and + beside it. */
@Composable
private fun Stepper(label: String, onStep: (Int) -> Unit) {
    BarButton(onClick = { onStep(-1) }, content = MarkupTextSingletons.minusText)
    Text(label)
    BarButton(onClick = { onStep(1) }, content = MarkupTextSingletons.plusText)
}

/** A colour typed as hex, taken when it reads as one. */
@Composable
private fun HexField(onColour: (String) -> Unit) {
    var typed by remember { mutableStateOf("") }
    fun take() {
        val hex = "#" + typed.trim().removePrefix("#")
        if (ColorMath.parseHexColor(hex) != null) onColour(hex.uppercase())
    }
    OutlinedTextField(
        value = typed,
        onValueChange = { typed = it },
        label = MarkupTextSingletons.hexText,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { take() }),
        modifier = Modifier.width(120.dp).onPreviewKeyEvent { event ->
            (event.type == KeyEventType.KeyDown && event.key == Key.Enter).also { if (it) take() }
        },
    )
}

/**
 * The text box or sticky note being written in on page [index], laid over it: typing goes into the
 * box's edit session, which the field shows as the page will (fonts, sizes, colours, lists).
 * Escape ends the writing.
 */
@Composable
internal fun MarkupTextField(markup: DesktopMarkupEditor, index: Int, look: ReaderStyle) {
    markup.revision
    val session = markup.layout.session ?: return
    if (markup.layout.activePage != index) return
    val box = session.document
    markup.TypingEffect()
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val fontFamilyOf: (NoteStyle) -> FontFamily = { look.fontFamilyResolver(it) ?: FontFamily.Default }
    val focus = remember { FocusRequester() }
    var laidOut by remember { mutableStateOf<TextLayoutResult?>(null) }
    var focused by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val scale = constraints.maxWidth / 1000.0
        val area = ShapeLayout.pageRect(box, 1000.0 * scale, markup.document.page(index).pdfCoordinateScale * scale)
        val shown = MarkupTextRenderer.buildLayout(box, scale, density, fontFamilyOf)
        // The words sit in the box as the page will draw them (a sticky note's in its middle).
        val top = laidOut?.let { ShapeLayout.verticalOffset(box, area, it.size.height.toDouble()) } ?: area.top
        BasicTextField(
            value = TextFieldValue(box.text, TextRange(session.selection.first, session.selection.second)),
            // Losing the keys (to the hex field) keeps the words selected for the format bar.
            onValueChange = { if (focused || it.text != box.text) typeInto(markup, session, it) },
            textStyle = TextStyle(fontSize = with(density) { (box.fontSize * scale).toFloat().toSp() }),
            visualTransformation = VisualTransformation { text ->
                if (text.text == box.text) TransformedText(shown.text, shown) else TransformedText(text, OffsetMapping.Identity)
            },
            onTextLayout = { laidOut = it },
            cursorBrush = SolidColor(Color(0xFF0A84FF)),
            modifier = Modifier
                .offset { IntOffset(area.left.roundToInt(), top.roundToInt()) }
                .size(with(density) { area.width.toFloat().toDp() }, with(density) { (area.bottom - top).toFloat().toDp() })
                .drawBehind {
                    laidOut?.let { MarkupTextRenderer.drawListMarkers(this, box, it, Offset.Zero, scale, measurer, fontFamilyOf) }
                }
                .focusRequester(focus)
                .onFocusChanged { focused = it.isFocused }
                .onPreviewKeyEvent { event ->
                    val ended = event.type == KeyEventType.KeyDown && event.key == Key.Escape
                    if (ended) markup.layout.finishEditing(commit = true)
                    // The character a shortcut types (Ctrl+Shift+8 gives "*") is not written.
                    val shortcut = (event.isCtrlPressed && !event.isAltPressed || event.isMetaPressed) &&
                        event.type != KeyEventType.KeyDown && event.type != KeyEventType.KeyUp
                    ended || shortcut
                },
        )
    }
    LaunchedEffect(box.id) { runCatching { focus.requestFocus() } }
}

/**
 * Hands a change of the text field to the edit session: the text typed over what was selected
 * (or beside the caret), then where the caret went; the box grows to its text.
 */
private fun typeInto(markup: DesktopMarkupEditor, session: EditSession, value: TextFieldValue) {
    val old = session.document.text
    val new = value.text
    if (new != old) {
        // The change is looked for from the selection outward, so typing a letter beside the same
        // letter lands where the caret is.
        val head = minOf(old.commonPrefixWith(new).length, session.selection.first)
        val tail = minOf(old.substring(head).commonSuffixWith(new.substring(head)).length, old.length - session.selection.second)
            .coerceAtLeast(0)
        session.insertText(head, old.length - tail, new.substring(head, new.length - tail), isHardware = false)
        markup.layout.resizeActive()
    }
    session.setSelection(value.selection.start, value.selection.end)
    markup.revision++
}

/** The markup ruler: a strip to rule straight strokes along its edges, marked every 50 units. */
internal fun DrawScope.drawRuler(ruler: MarkupRuler, scale: Float) {
    val corners = ruler.corners()
    val strip = Path().apply {
        moveTo(corners[0].x.toFloat() * scale, corners[0].y.toFloat() * scale)
        for (corner in corners.drop(1)) lineTo(corner.x.toFloat() * scale, corner.y.toFloat() * scale)
        close()
    }
    drawPath(strip, Color(0x338E8E93))
    drawPath(strip, Color(0xFF636366), style = Stroke(width = 1.5f))
    val (from, to) = ruler.topEdge()
    val steps = (ruler.length / 50).toInt()
    for (i in 1 until steps) {
        val at = from + (to - from) * (i.toDouble() / steps)
        val down = (ruler.bottomEdge().first - from).normalized() * (if (i % 2 == 0) 16.0 else 8.0)
        drawLine(
            Color(0xFF636366),
            Offset(at.x.toFloat() * scale, at.y.toFloat() * scale),
            Offset((at.x + down.x).toFloat() * scale, (at.y + down.y).toFloat() * scale),
            strokeWidth = 1f,
        )
    }
}

/** The lasso being drawn, and the frame of what is selected with its scale and turn handles. */
internal fun DrawScope.drawSelection(strokes: StrokeController, scale: Float) {
    val accent = Color(0xFF0A84FF)
    val dashes = PathEffect.dashPathEffect(floatArrayOf(6f, 4f))
    if (strokes.mode == StrokeController.ToolMode.Lassoing && strokes.points.size > 1) {
        val lasso = Path().apply {
            moveTo(strokes.points[0].x.toFloat() * scale, strokes.points[0].y.toFloat() * scale)
            for (point in strokes.points.drop(1)) lineTo(point.x.toFloat() * scale, point.y.toFloat() * scale)
        }
        drawPath(lasso, accent, style = Stroke(width = 1.5f, pathEffect = dashes))
    }
    val handles = strokes.findHandles() ?: return
    drawRect(
        accent,
        Offset(handles.rect.minX.toFloat() * scale, handles.rect.minY.toFloat() * scale),
        Size(handles.rect.width.toFloat() * scale, handles.rect.height.toFloat() * scale),
        style = Stroke(width = 1.5f, pathEffect = dashes),
    )
    for (handle in listOf(handles.scale, handles.rotate)) {
        drawCircle(accent, 5f, Offset(handle.x.toFloat() * scale, handle.y.toFloat() * scale))
    }
}

/**
 * The text lines of a PDF page in markup units (1000 across), that the highlighter snaps to;
 * none for pages without text.
 */
internal fun readTextLines(source: PageSource, page: Int): List<InkRect> = runCatching {
    val (width, _) = source.getPageSize(page)
    val factor = 1000 / width
    val glyphs = source.getPageLinks(page)?.boxes.orEmpty().filterNotNull()
        .filter { it.width > 0 && it.height > 0 }
        .map { com.garrelia.core.markup.PageRect(it.minX * factor, it.minY * factor, it.maxX * factor, it.maxY * factor) }
    LabelLayout.layoutInRange(glyphs, glyphs.indices).map { InkRect(it.minX, it.minY, it.maxX, it.maxY) }
}.getOrDefault(emptyList())

/**
 * Stickers: those saved, to place on the page; the selection, to save as one; and pictures from
 * files or the clipboard and emoji, to stamp. What is stamped lands in the middle of the page,
 * selected, to be moved with the lasso.
 */
@Composable
internal fun StickerPicker(
    markup: DesktopMarkupEditor,
    stickers: StickerStore,
    cache: ImageCache,
    look: ReaderStyle,
    onDismiss: () -> Unit,
) {
    val editor = markup.document
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    var saved by remember { mutableStateOf(stickers.stickers) }
    // A picture kept in the store, with its height over its width.
    fun stamp(picture: Pair<String, Double>?) {
        if (picture == null) {
            editor.setStatusMessage(Localizer.localize("The picture could not be read."))
        } else {
            StickerFactory.insertFileSticker(editor, picture.first, null, picture.second)
        }
        markup.revision++
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = MarkupTextSingletons.stickersText,
        confirmButton = { TextButton(onClick = onDismiss, content = MarkupTextSingletons.doneLabelSticker) },
        dismissButton = {
            Row {
                TextButton(onClick = {
                    val dialog = createFileDialog(Localizer.localize("Files"), java.awt.FileDialog.LOAD).apply { isVisible = true }
                    val name = dialog.file
                    if (name != null) stamp(runCatching { File(dialog.directory, name).readBytes() }.getOrNull()?.let { PageImageRenderer.encodeBytes(it, cache) })
                }, content = MarkupTextSingletons.filesIconText)
                TextButton(onClick = { stamp(clipboardPicture()?.let { PageImageRenderer.encodeBytes(it, cache) }) }, content = MarkupTextSingletons.pasteIconText)
            }
        },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!editor.selection.isEmpty) {
                    TextButton(onClick = {
                        StickerFactory.saveSticker(editor, stickers) { clipping ->
                            PageImageRenderer.renderPage(clipping, measurer, density, look)?.let { PageImageRenderer.encodeImage(it, cache) }
                        }
                        saved = stickers.stickers
                        markup.revision++
                    }) { Text(Localizer.localize("Save the Selection as a Sticker")) }
                }
                for (row in saved.chunked(5)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (sticker in row) {
                            StickerTile(sticker, cache, onPlace = {
                                StickerFactory.insertSticker(editor, sticker, null)
                                markup.revision++
                                onDismiss()
                            }, onDelete = {
                                stickers.removeSticker(sticker)
                                saved = stickers.stickers
                            })
                        }
                    }
                }
                for ((group, emoji) in StickerStore.palettes) {
                    Text(group, style = MaterialTheme.typography.labelLarge)
                    for (row in emoji.chunked(8)) {
                        Row {
                            for (glyph in row) {
                                TextButton(onClick = {
                                    stamp(PageImageRenderer.encodeImage(PageImageRenderer.renderTextImage(glyph), cache)?.let { it to 1.0 })
                                }) { Text(glyph, style = MaterialTheme.typography.titleLarge) }
                            }
                        }
                    }
                }
            }
        },
    )
}

/** A saved sticker's preview, placed on a click, with its menu to delete it. */
@Composable
private fun StickerTile(sticker: StickerStore.Sticker, cache: ImageCache, onPlace: () -> Unit, onDelete: () -> Unit) {
    val preview = remember(sticker.id) {
        sticker.preview?.let { cache.load(it) }?.let { runCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
    }
    var menu by remember { mutableStateOf(false) }
    Box(Modifier.size(72.dp).border(1.dp, MaterialTheme.colorScheme.outline).clickable(onClick = onPlace)) {
        if (preview != null) Image(preview, Localizer.localize("Sticker"), Modifier.fillMaxSize().padding(4.dp))
        else Text(Localizer.localize("Sticker"), Modifier.align(Alignment.Center))
        Box(Modifier.align(Alignment.TopEnd)) {
            IconButton(onClick = { menu = true }, modifier = Modifier.size(24.dp)) { Icon(Icons.Outlined.MoreVert, null) }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = MarkupTextSingletons.deleteStickerText, onClick = { menu = false; onDelete() })
            }
        }
    }
}

/** The picture on the clipboard as PNG bytes, or null. */
private fun clipboardPicture(): ByteArray? = runCatching {
    val picture = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.imageFlavor) as java.awt.Image
    val image = BufferedImage(picture.getWidth(null), picture.getHeight(null), BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply { drawImage(picture, 0, 0, null); dispose() }
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}.getOrNull()
