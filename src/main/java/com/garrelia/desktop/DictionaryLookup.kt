/*
 * Renders one block of book text as a Compose Text with notes, reading marks and selections
 * layered on it, and turns pointer input into marks, note openings and link taps. MarkedWords maps
 * flow marks, the spoken piece and the flashed piece into this block's local text offsets with
 * ColumnText.flowMarkToText. It builds an AnnotatedString of span styles, then draws lines, icons
 * and selection boxes from the TextLayoutResult that onTextLayout stores. Drags and double-taps
 * set a local held range whose menu opens in this block; a drag that reaches another block writes
 * a cross-block selection into the shared TextSelectionState instead, and that menu opens in
 * whichever block menuBlock names. The helpers below hit-test characters, draw spoken-piece
 * decorations, find sentence ends, show colour dots and paint hyphens where a line breaks at a
 * soft hyphen.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.garrelia.core.model.MarkStyle
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.reader.FlowMark
import com.garrelia.core.reader.SpokenLook
import com.garrelia.core.reader.SpokenPiece
import com.garrelia.core.reader.WiktionaryUrl
import com.garrelia.core.localization.Localizer.localize as localized

/** Supplies the handler that collects this screen's tappable hit tests; null when nobody listens. */
val LocalMarkerHandler = staticCompositionLocalOf<MarkerHandler?> { null }

/** Background laid behind the flashed piece. */
private val FlashTint = Color(0x99FFC400)

/**
 * A block of words with its marks: tinted and painted notes, note badges, the spoken and
 * flashed pieces, words held by a double-tap or a drag with their menu, and the menu of a
 * [span] selection that ends in this block.
 */
@Composable
fun MarkedWords(
    block: TextBlock.Words,
    style: TextStyle,
    align: TextAlign,
    modifier: Modifier,
    marks: List<FlowMark>,
    /** The current look of the marked notes, keyed by note id. */
    looks: Map<String, NoteStyle>,
    /** The page's text colour, which coloured-word marks are tinted against. */
    pageInk: Color,
    /** The look whose colour the colour dots ring. */
    lastLook: NoteStyle,
    spoken: SpokenPiece? = null,
    /** How the spoken piece is styled and decorated. */
    spokenLook: SpokenLook = SpokenLook(),
    flash: SpokenPiece? = null,
    onMark: (IntRange, NoteColor?, Boolean) -> Unit,
    onOpen: (String) -> Unit,
    onLink: (String) -> Unit = {},
    onBack: (String) -> Unit = {},
    /** What the held words' menu does. */
    actions: SelectionCallbacks,
    /** Told whenever the held words change, with null when none are held. */
    onChosen: (IntRange?) -> Unit = {},
    /** Any positive change drops the held words. */
    lettingGo: Int = 0,
    /** A selection that may cross blocks; its menu opens in the block it ends in. */
    span: TextSelectionState? = null,
    /** Reports the laid-out text. */
    onLayout: (TextLayoutResult) -> Unit = {},
    /** A tap that lands on nothing else here. */
    onPlainTap: () -> Unit = {},
    /** A tapped book link's id; null turns book links off. */
    onBookLink: ((String) -> Unit)? = null,
    /** A tapped link's href, in the book or outside it; null turns such links off. */
    onHref: ((String) -> Unit)? = null,
    /** Colour and underline for href links; Unspecified leaves them as they are. */
    linkInk: Color = Color.Unspecified,
) {
    // The tap detector restarts only when block or spans change, so it reads the callback through
    // this state to call the latest onPlainTap rather than the one it captured when it started.
    val onPlainTapState = rememberUpdatedState(onPlainTap)
    // Set in onTextLayout; every draw step, hit test and gesture reads it and does nothing while
    // it is still null, that is, before the first layout.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // The words held by a double-tap or by a drag inside this block.
    var held by remember(block) { mutableStateOf<IntRange?>(null) }
    // Where the held words' menu opens.
    var heldAt by remember { mutableStateOf<Offset?>(null) }
    // Reruns after each change of held, including the change back to null, so the caller learns of
    // every new held range; the call happens in an effect, not during composition.
    LaunchedEffect(held) { onChosen(held) }
    // A caller drops the held words by bumping this counter, e.g. 0 to 1 to 2; zero or negative
    // values leave them alone, and the same value again does nothing because the effect only
    // reruns when the key changes.
    LaunchedEffect(lettingGo) {
        if (lettingGo > 0) {
            held = null
            heldAt = null
        }
    }
    // Text offset where the current drag started.
    var dragAnchor by remember { mutableStateOf(0) }
    // Latest local pointer position of the current drag.
    var dragAt by remember { mutableStateOf(Offset.Zero) }
    // Read here in composition because the menu click handlers that copy text run outside it.
    val clipboard = LocalClipboardManager.current

    // Shared by the held-words menu's dismiss request, its Escape handler and every one of its
    // item clicks.
    fun letGo() {
        held = null
        heldAt = null
    }

    // Marks without a measured range, placed in this block's text.
    val spans = remember(block, marks, looks) {
        // Marks with a backlink are skipped; of the rest, only those flowMarkToText gives a local
        // range for are kept, each paired with that inclusive range.
        marks.filter { it.backlink == null }
            .mapNotNull { m ->
                ColumnText.flowMarkToText(block, m.start, m.end)?.let { m to it }
            }
    }
    // The note anchors in the text: kind, note id and range.
    val wordAt = remember(block) { NoteSpanFactory.collectNoteRanges(block.text) }
    // Mapped the same way as the marks; when the mapping gives null the piece adds no style or
    // decoration in this block.
    val spokenAt = spoken
        ?.let { ColumnText.flowMarkToText(block, it.offset, it.end) }
    val flashAt = flash
        ?.let { ColumnText.flowMarkToText(block, it.offset, it.end) }
    // Layers are added in a fixed order: href links, coloured-word marks, held words, the flash,
    // then the spoken piece, so on overlapping characters the spoken style is applied last.
    val rendered = remember(block, spans, held, spokenAt, spokenLook, pageInk, flashAt, linkInk) {
        // The builder starts from block.text, so its existing styles and annotations, including
        // the href annotations read just below, carry into the result.
        val builder = AnnotatedString.Builder(block.text)
        // Only when a link ink is given does each href annotation get that colour and an
        // underline; otherwise links keep whatever styling block.text gives them.
        if (linkInk != Color.Unspecified) {
            for (ann in block.text.getStringAnnotations("href", 0, block.text.length)) {
                builder.addStyle(
                    SpanStyle(
                        color = linkInk,
                        textDecoration = TextDecoration.Underline,
                    ),
                    ann.start,
                    ann.end,
                )
            }
        }
        for ((mark, range) in spans) {
            // A coloured-words look tints the word itself.
            if (lookStyleFor(looks, mark).mark == MarkStyle.colouredWords) {
                // IntRange is inclusive and addStyle's end is exclusive, hence last + 1: a mark
                // over 4..7 styles characters 4 through 7 with end 8. Marks of other styles get no
                // span style here; every mark still goes to drawTextMarks below.
                builder.addStyle(
                    SpanStyle(color = lookStyleFor(looks, mark).inkOnPage(pageInk)),
                    range.first,
                    range.last + 1,
                )
            }
        }
        // Held words get a translucent background behind their characters.
        held?.let { r ->
            builder.addStyle(SpanStyle(background = Color(0x553A82F7)), r.first, r.last + 1)
        }
        flashAt?.let { r ->
            builder.addStyle(SpanStyle(background = FlashTint), r.first, r.last + 1)
        }
        // lookSpanStyle returns an empty style for kinds other than highlight and coloured words,
        // so those spoken pieces show only through the decoration drawn below.
        spokenAt?.let { r ->
            builder.addStyle(lookSpanStyle(spokenLook), r.first, r.last + 1)
        }
        builder.toAnnotatedString()
    }
    // Used to turn menu offsets into dp and the font size into pixels.
    val density = LocalDensity.current
    // The span selection mapped into this block, null when it doesn't reach here.
    val spanRange = span?.selection?.let { (from, to) ->
        ColumnText.flowMarkToText(block, from, to)
    }
    // Set by onGloballyPositioned; converts between window and local positions and is handed to
    // span when registering.
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val handler = LocalMarkerHandler.current
    // The hit-test lambda is registered once per handler and block, so it reads spans through this
    // state to see the latest list without registering again.
    val liveSpans by rememberUpdatedState(spans)
    // Composed only when a handler is provided; on dispose the same lambda is removed, so the
    // handler never keeps a hit test for a block that left composition or was replaced.
    if (handler != null) {
        DisposableEffect(handler, block) {
            // Reads coords and layout when called, not when registered, so a hit before placement
            // or first layout reaches hitsTappable with nulls and returns false.
            val hit: (Offset) -> Boolean = { pos ->
                hitsTappable(block, coords, layout, liveSpans, onBookLink, pos, onHref != null)
            }
            handler.add(hit)
            onDispose { handler.remove(hit) }
        }
    }
    // Pairs with the registration below: whenever block or span changes, or the block leaves
    // composition, this block is unregistered from the old span.
    DisposableEffect(block, span) {
        onDispose { span?.unregister(block) }
    }
    // Registration waits until both placement and layout exist, and is repeated whenever either of
    // them, the block or the span changes.
    LaunchedEffect(coords, layout, block, span) {
        val placed = coords
        val result = layout
        if (span != null && placed != null && result != null) {
            span.register(block, placed, result)
        }
    }
    Box(modifier) {
        // The decoration modifier is only added when the spoken look has a decoration and the
        // spoken piece maps into this block.
        val decoration = spokenLook.decoration
        // Only decorate when the spoken piece lies in this block.
        val spokenDecoration = if (spokenAt != null) decoration else null
        // The style's size converted to pixels when it is in sp; any other unit falls back to 16dp
        // in pixels. At density 2 with font scale 1, 18.sp gives 36 px.
        val fontPx = style.fontSize.takeIf { it.isSp }?.let { with(density) { it.toPx() } }
            ?: with(density) { 16.dp.toPx() }
        // Used only to draw the hyphen glyphs at soft-hyphen line breaks.
        val measurer = rememberTextMeasurer()
        Text(
            rendered,
            modifier = Modifier.fillMaxWidth()
                .drawWithContent {
                    // Content is drawn first so the added hyphens sit on top of the text.
                    drawContent()
                    // Before the first layout nothing extra is drawn; the hyphens take the style's
                    // colour.
                    layout?.let { drawSoftHyphens(it, measurer, style.color) }
                }
                .then(
                    if (block.text.text.contains('\u00ad')) {
                        // Read the text without its soft hyphens.
                        Modifier.clearAndSetSemantics {
                            // clearAndSetSemantics replaces all semantics of the Text, so
                            // accessibility reads the stripped string instead of text split at
                            // soft hyphens.
                            text = AnnotatedString(Hyphenator.stripSoftHyphens(block.text.text))
                        }
                    } else {
                        Modifier
                    }
                )
                .onGloballyPositioned { coords = it }
                .then(
                    if (spokenDecoration != null && spokenAt != null) {
                        // Decorations with over false are drawn before the text so the glyphs
                        // cover them; those with over true are drawn after, on top of the glyphs.
                        Modifier.drawWithContent {
                            val result = layout
                            if (result != null && !spokenDecoration.over) {
                                drawLookMarks(
                                    this, result, spokenAt, spokenDecoration,
                                    Color(spokenLook.color.argb), fontPx,
                                )
                            }
                            drawContent()
                            if (result != null && spokenDecoration.over) {
                                drawLookMarks(
                                    this, result, spokenAt, spokenDecoration,
                                    Color(spokenLook.color.argb), fontPx,
                                )
                            }
                        }
                    } else {
                        Modifier
                    }
                )
                .drawBehind {
                    // Shading needs line boxes, so nothing is drawn before the first layout or
                    // when the span selection does not reach this block.
                    val result = layout ?: return@drawBehind
                    if (spanRange != null) {
                        // One rectangle per box findHighlightRects returns, in the same tint as
                        // held words, painted behind the text.
                        for (box in findHighlightRects(result, spanRange)) {
                            drawRect(
                                Color(0x553A82F7),
                                Offset(box.rect.left.toFloat(), box.rect.top.toFloat()),
                                Size(box.rect.width.toFloat(), box.rect.height.toFloat()),
                            )
                        }
                    }
                }
                .drawBehind {
                    val result = layout ?: return@drawBehind
                    // Every mark placed in this block is handed to drawTextMarks with its current
                    // look.
                    for ((mark, range) in spans) {
                        drawTextMarks(result, range, lookStyleFor(looks, mark))
                    }
                    val textPx = fontPx
                    // Each note anchor gets an icon whose colour comes from the notebook's look,
                    // else from the first mark carrying the same note id, else gray.
                    for ((kind, noteId, range) in wordAt) {
                        val look = looks[noteId] ?: marks.firstOrNull { it.noteId == noteId }?.style
                        val ink = if (look != null) look.highlightColor() else Color.Gray
                        // The icon is centred between the first character's left and the last
                        // character's right, a third of the font size above the first character's
                        // baseline: left 100, right 112, baseline 50 and textPx 36 give a centre
                        // at (106, 38.12).
                        val left = result.getBoundingBox(range.first).left
                        val right = result.getBoundingBox(range.last).right
                        val line = result.getLineForOffset(range.first)
                        val center = Offset((left + right) / 2, result.getLineBaseline(line) - textPx * 0.33f)
                        // Anchors of kind link get a link icon at 1.1 times the font size; every
                        // other kind gets a pin at 0.78 times.
                        if (kind == "link") {
                            drawLinkIcon(ink, textPx * 1.1f, center)
                        } else {
                            drawPinIcon(ink, textPx * 0.78f, center)
                        }
                    }
                }
                .pointerInput(block, span) {
                    // Whether the drag has reached another block through the span selection.
                    var crossed = false
                    // The drag position in window coordinates.
                    var windowPos = Offset.Zero
                    detectDragGestures(
                        onDragStart = { start ->
                            val result = layout
                            if (result != null) {
                                // The anchor is the offset under the press; held words and any
                                // span selection are dropped so each drag starts fresh. With no
                                // layout yet, nothing is reset.
                                dragAnchor = result.getOffsetForPosition(start)
                                held = null
                                heldAt = null
                                dragAt = start
                                crossed = false
                                span?.clear()
                            }
                        },
                        onDragEnd = {
                            if (crossed && span != null && span.selection != null) {
                                // After a crossing drag, the menu goes to the block under the last
                                // window position, or this block when none is hit, at that block's
                                // local offset, or at the last local drag position when
                                // localOffset gives null.
                                val endBlock = span.hitTest(windowPos)?.first ?: block
                                val local = span.localOffset(endBlock, windowPos)
                                span.menuOffset = local ?: dragAt
                                span.menuBlock = endBlock
                            } else {
                                // heldAt stays null during the drag, so the held menu only appears
                                // once the finger lifts, and only if words are held.
                                heldAt = if (held == null) null else dragAt
                            }
                        },
                        onDragCancel = {
                            held = null
                            heldAt = null
                            span?.clear()
                        },
                        onDrag = { change, _ ->
                            val result = layout
                            if (result != null) {
                                dragAt = change.position
                                // Coordinates are used only while attached; otherwise the window
                                // position falls back to the local pointer position.
                                val placed = coords?.takeIf { it.isAttached }
                                windowPos = placed?.localToWindow(change.position) ?: change.position
                                val other = if (span != null) {
                                    // A hit counts as another block only when span.hitTest finds
                                    // one that span.sameBlock does not match with this block; hits
                                    // on this block leave the selection local.
                                    span.hitTest(windowPos)?.takeIf { !span.sameBlock(it.first, block) }
                                } else {
                                    null
                                }
                                if (span != null && other != null) {
                                    // Once another block is reached, the local held range gives
                                    // way to a span selection from this block's anchor to the
                                    // offset hit in the other block.
                                    crossed = true
                                    held = null
                                    span.selection = TextSelectionState.between(
                                        block, dragAnchor, other.first, other.second,
                                    )
                                } else {
                                    // Coming back into this block after crossing clears the span
                                    // selection and resumes the local selection from the same
                                    // anchor.
                                    if (crossed) {
                                        span?.clear()
                                        crossed = false
                                    }
                                    val at = result.getOffsetForPosition(change.position)
                                    // Bounds are ordered before wordsAround, so dragging backwards
                                    // works: anchor 12 with the pointer at 5 asks for
                                    // wordsAround(text, 5, 12).
                                    held = if (at == dragAnchor) {
                                        null
                                    } else {
                                        ColumnText.wordsAround(
                                            block.text.text, minOf(dragAnchor, at), maxOf(dragAnchor, at),
                                        )
                                    }
                                }
                            }
                        },
                    )
                }
                .pointerInput(block, spans) {
                    // Keyed on block and spans so taps see the current marks; layout, held and the
                    // callbacks are read through state.
                    detectTapGestures(
                        onDoubleTap = { pos ->
                            val text = block.text.text
                            val result = layout
                            if (result != null) {
                                // The offset is clamped to the last character index, or 0 for
                                // empty text: a tap past the end of a 40-character text gives 39
                                // and asks wordsAround for 39 to 40.
                                val at = result.getOffsetForPosition(pos)
                                    .coerceIn(0, (text.length - 1).coerceAtLeast(0))
                                val range = ColumnText.wordsAround(text, at, at + 1)
                                // Only a non-empty range replaces held; the span selection is
                                // cleared first so its menu closes before the held menu opens.
                                if (!range.isEmpty()) {
                                    span?.clear()
                                    held = range
                                    heldAt = pos
                                }
                            }
                        },
                        onTap = onTap@{ pos ->
                            val result = layout ?: return@onTap
                            val at = result.getOffsetForPosition(pos)
                            // A tap that only closes a selection does nothing else.
                            val hadSelection = held != null || span?.selection != null
                            held = null
                            heldAt = null
                            span?.clear()
                            // getOffsetForPosition can return the offset after a character when
                            // its right half is tapped, so the anchor search also tries the offset
                            // before when the first finds nothing and at is above 0.
                            val anchor = NoteSpanFactory.findAnnotationAt(block.text, at)
                                ?: if (at > 0) NoteSpanFactory.findAnnotationAt(block.text, at - 1) else null
                            if (anchor != null) {
                                // Anchors of kind back, link and note each pass their id to a
                                // callback and end the tap; any other kind falls through to the
                                // mark check.
                                when (anchor.first) {
                                    "back" -> {
                                        onBack(anchor.second)
                                        return@onTap
                                    }
                                    "link" -> {
                                        onLink(anchor.second)
                                        return@onTap
                                    }
                                    "note" -> {
                                        onOpen(anchor.second)
                                        return@onTap
                                    }
                                }
                            }
                            // The first placed mark containing the offset opens its note; anchors
                            // and marks act even when the tap also closed a selection.
                            val mark = spans.firstOrNull { at in it.second }?.first
                            if (mark != null) {
                                onOpen(mark.noteId)
                                return@onTap
                            }
                            // Book links and href links, unlike anchors and marks, are skipped
                            // when the tap closed a selection.
                            if (hadSelection) return@onTap
                            // Both checks go through charUnder, so the tap must land inside a
                            // character's box, not merely nearest to its offset.
                            val bookId = tappedBookLink(onBookLink, block, result, pos)
                            val href = charUnder(block, result, pos)?.let { HtmlTextParser.hrefAt(block.text, it) }
                            // A book link wins over an href; the plain-tap callback runs only when
                            // neither applies.
                            if (bookId != null) {
                                onBookLink?.invoke(bookId)
                            } else if (href != null && onHref != null) {
                                onHref(href)
                            } else {
                                onPlainTapState.value()
                            }
                        },
                    )
                },
            textAlign = align,
            onTextLayout = {
                layout = it
                onLayout(it)
            },
            style = style,
        )
        val spanSelection = span?.selection
        // menuBlock is set in onDragEnd, so the span menu opens once, in the block where the drag
        // ended, and stays while the selection lasts.
        if (span != null && spanSelection != null && span.sameBlock(span.menuBlock, block)) {
            val (from, to) = spanSelection
            EscapeClosesMenu { span.clear() }
            // menuOffset is local to the text's top-left while the menu is placed below this Box,
            // so the text height is taken off to open it 8dp under the release point; y 120 px in
            // a 300 px-high text gives −180 px plus 8dp.
            DropdownMenu(
                expanded = true,
                onDismissRequest = { span.clear() },
                offset = DpOffset(
                    with(density) { span.menuOffset.x.toDp() },
                    with(density) { (span.menuOffset.y - (layout?.size?.height ?: 0)).toDp() } + 8.dp,
                ),
                properties = PopupProperties(focusable = false),
            ) {
                // A colour dot marks the whole span with that colour and no note, then closes the
                // menu.
                ColourDots(lastLook) { colour ->
                    span.onMark(from, to, colour, false)
                    span.clear()
                }
                // actionsFor is told which of read aloud, play and explain have callbacks; a
                // divider is placed above Copy.
                for (action in SelectionMenu.actionsFor(
                    span.onReadAloud != null, span.onPlay != null, span.onExplain != null,
                )) {
                    if (action == SelectionMenu.Action.Copy) HorizontalDivider()
                    DropdownMenuItem(
                        text = { Text(localized(action.labelKey)) },
                        onClick = {
                            when (action) {
                                // Highlight marks with no colour; AddNote passes true to ask for a
                                // note. Translate, Explain and LookUp get the trimmed text, Copy
                                // the text as it stands.
                                SelectionMenu.Action.Highlight -> span.onMark(from, to, null, false)
                                SelectionMenu.Action.AddNote -> span.onMark(from, to, null, true)
                                SelectionMenu.Action.Translate ->
                                    actions.translateText(span.textOf(from, to).trim())
                                SelectionMenu.Action.Explain ->
                                    span.onExplain?.invoke(from, span.textOf(from, to).trim())
                                SelectionMenu.Action.ReadAloud -> span.onReadAloud?.invoke(from)
                                SelectionMenu.Action.Play -> span.onPlay?.invoke(from)
                                SelectionMenu.Action.Copy ->
                                    clipboard.setText(AnnotatedString(span.textOf(from, to)))
                                SelectionMenu.Action.LookUp ->
                                    actions.lookUp(span.textOf(from, to).trim())
                            }
                            span.clear()
                        },
                    )
                }
            }
        }
        // Copied to locals so the menu lambdas see stable non-null values; the held menu needs
        // both a range and a position, and only shows for blocks with columns.
        val heldRange = held
        val heldOffset = heldAt
        if (heldRange != null && heldOffset != null && block.columns != null) {
            // The held characters without soft hyphens; only LookUp uses it.
            val picked = Hyphenator.stripSoftHyphens(block.text.text.substring(heldRange.first, heldRange.last + 1))
            EscapeClosesMenu { letGo() }
            DropdownMenu(
                expanded = true,
                onDismissRequest = { letGo() },
                offset = DpOffset(
                    with(density) { heldOffset.x.toDp() },
                    with(density) { (heldOffset.y - (layout?.size?.height ?: 0)).toDp() } + 8.dp,
                ),
                properties = PopupProperties(focusable = false),
            ) {
                // Marks the held local range with the picked colour and no note, then lets go.
                ColourDots(lastLook) { colour ->
                    onMark(heldRange, colour, false)
                    letGo()
                }
                for (action in SelectionMenu.actionsFor(
                    actions.readAloud != null, actions.play != null, actions.explain != null,
                )) {
                    if (action == SelectionMenu.Action.Copy) HorizontalDivider()
                    DropdownMenuItem(
                        text = { Text(localized(action.labelKey)) },
                        onClick = {
                            when (action) {
                                // Unlike the span menu, these actions get the held local range
                                // rather than flow offsets.
                                SelectionMenu.Action.Highlight -> onMark(heldRange, null, false)
                                SelectionMenu.Action.AddNote -> onMark(heldRange, null, true)
                                SelectionMenu.Action.Translate -> actions.translate(heldRange)
                                SelectionMenu.Action.Explain -> actions.explain?.invoke(heldRange)
                                SelectionMenu.Action.ReadAloud -> actions.readAloud?.invoke(heldRange)
                                SelectionMenu.Action.Play -> actions.play?.invoke(heldRange)
                                SelectionMenu.Action.Copy -> {
                                    // Copy only the characters that come from the book's text.
                                    val columns = block.columns
                                    // Only indexes whose columns entry is zero or more are copied,
                                    // and indexes beyond columns count as −1: columns [0, 1, −1,
                                    // 2] over range 0..3 copies characters 0, 1 and 3.
                                    val copied = (heldRange.first..heldRange.last)
                                        .filter { columns.getOrElse(it) { -1 } >= 0 }
                                        .joinToString("") { block.text.text[it].toString() }
                                    clipboard.setText(AnnotatedString(copied))
                                }
                                SelectionMenu.Action.LookUp -> actions.lookUp(picked.trim())
                            }
                            letGo()
                        },
                    )
                }
            }
        }
    }
}

/** The note's current look if the notebook has one, else the look the mark carries. */
private fun lookStyleFor(looks: Map<String, NoteStyle>, mark: FlowMark): NoteStyle =
    looks[mark.noteId] ?: mark.resolvedStyle

/** The span style the spoken piece wears for [look]'s kind. */
private fun lookSpanStyle(look: SpokenLook): SpanStyle {
    // highlight gives the colour at 30% alpha as a background, colouredWords colours the text, and
    // every other kind gives an empty style.
    val c = Color(look.color.argb)
    return when (look.kind) {
        SpokenLook.Kind.highlight -> SpanStyle(background = c.copy(alpha = 0.3f))
        SpokenLook.Kind.colouredWords -> SpanStyle(color = c)
        else -> SpanStyle()
    }
}

/** The character whose box holds [pos], trying the offset under it and the one before. */
private fun charUnder(block: TextBlock.Words, layout: TextLayoutResult, pos: Offset): Int? {
    // Two candidates because the offset may be the one after the tapped character; indexes below 0
    // or at the text length are skipped.
    val at = layout.getOffsetForPosition(pos)
    return listOf(at, at - 1).firstOrNull { i ->
        if (i in 0 until block.text.length) {
            val box = layout.getBoundingBox(i)
            // The box is widened by one pixel on each side horizontally but not vertically: with
            // right at 50, x 50.5 is accepted, while a y just below bottom is not.
            pos.x >= box.left - 1 && pos.x <= box.right + 1 && pos.y >= box.top && pos.y <= box.bottom
        } else {
            false
        }
    }
}

/** The book id of the link under [pos], or null when there is none or book links are off. */
private fun tappedBookLink(
    onBookLink: ((String) -> Unit)?,
    block: TextBlock.Words,
    layout: TextLayoutResult,
    pos: Offset,
): String? {
    // Without a callback no lookup is done, so taps and hit tests treat book links as absent.
    if (onBookLink == null) return null
    val index = charUnder(block, layout, pos) ?: return null
    return ColumnText.bookIdAt(block.text, index)
}

/** Whether a window position lands on something a tap acts on here: a note anchor, a mark or a book link. */
private fun hitsTappable(
    block: TextBlock.Words,
    coords: LayoutCoordinates?,
    layout: TextLayoutResult?,
    spans: List<Pair<FlowMark, IntRange>>,
    onBookLink: ((String) -> Unit)?,
    windowPos: Offset,
    hrefs: Boolean = false,
): Boolean {
    // False when the text is detached, not laid out yet, or the point falls outside its size in
    // local coordinates.
    val placed = coords?.takeIf { it.isAttached } ?: return false
    val result = layout ?: return false
    val local = placed.windowToLocal(windowPos)
    if (local.x < 0f || local.y < 0f || local.x > placed.size.width || local.y > placed.size.height) {
        return false
    }
    // Unlike the tap path, only the character under the point is checked, since charUnder already
    // tries the offset before.
    val index = charUnder(block, result, local) ?: return false
    // An anchor is enough on its own; otherwise a mark or a (book) link must be under the point.
    if (NoteSpanFactory.findAnnotationAt(block.text, index) == null) {
        val onMark = spans.any { index in it.second }
        val onHref = hrefs && HtmlTextParser.hrefAt(block.text, index) != null
        // The href check only counts when hrefs is true, matching MarkedWords passing whether
        // onHref is set.
        if (!onMark && !onHref && tappedBookLink(onBookLink, block, result, local) == null) return false
    }
    return true
}

/** Paints [look]'s line over or under the words of [range], one stroke per text line. */
fun drawLookMarks(
    scope: DrawScope, result: TextLayoutResult, range: IntRange,
    look: SpokenLook.Decoration, color: Color, fontPx: Float,
) {
    // Empty text draws nothing; start is clamped into the text and end to at least start + 1, so
    // an empty range 3..2 on 10 characters still draws under character 3.
    val length = result.layoutInput.text.length
    if (length == 0) return
    val start = range.first.coerceIn(0, length - 1)
    val end = (range.last + 1).coerceIn(start + 1, length)
    // Weight is a share of the font size with a 1 px floor: weight 0.05 at 36 px gives 1.8 px.
    val stroke = maxOf((look.weight * fontPx).toFloat(), 1f)
    var li = result.getLineForOffset(start)
    val lastLine = result.getLineForOffset(end - 1)
    // One stroke per line the range touches, each cut to the part of the range on that line.
    while (li <= lastLine) {
        val ls = maxOf(start, result.getLineStart(li))
        // visibleEnd leaves trailing whitespace at a line break out of the stroke.
        val le = minOf(end, result.getLineEnd(li, visibleEnd = true))
        if (le > ls) {
            val x1 = result.getHorizontalPosition(ls, usePrimaryDirection = true)
            val x2 = result.getHorizontalPosition(le, usePrimaryDirection = true)
            // Ordered so lines where the end lies left of the start, as in right-to-left text,
            // still draw from left to right.
            val left = minOf(x1, x2); val right = maxOf(x1, x2)
            val baseline = result.getLineBaseline(li)
            // Over lines sit 0.3 of the font size above the baseline; under lines sit below it by
            // the larger of 0.1 of the font size and 1.5 strokes: 36 px with 1.8 px stroke gives
            // 3.6 px below.
            val y = if (look.over)
                baseline - fontPx * 0.3f      // over the word
            else
                baseline + maxOf(fontPx * 0.1f, stroke * 1.5f)  // under
            val brush = SolidColor(color)
            when (look.line) {
                SpokenLook.Line.solid ->
                    scope.drawLine(brush, Offset(left, y), Offset(right, y), stroke)
                SpokenLook.Line.double -> {
                    scope.drawLine(brush, Offset(left, y), Offset(right, y), stroke)
                    // The second line sits 2.5 strokes under the first.
                    val y2 = y + stroke * 2.5f
                    scope.drawLine(brush, Offset(left, y2), Offset(right, y2), stroke)
                }
                // A near-zero dash with round caps leaves round dots spaced two strokes apart;
                // starting half a stroke in keeps the first dot's cap inside the word.
                SpokenLook.Line.dotted ->
                    scope.drawLine(
                        brush, Offset(left + stroke / 2f, y), Offset(right, y), stroke,
                        cap = StrokeCap.Round,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(0.01f, stroke * 2f), 0f),
                    )
                // Dashes and gaps are each three strokes long.
                SpokenLook.Line.dashed ->
                    scope.drawLine(
                        brush, Offset(left, y), Offset(right, y), stroke,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(stroke * 3f, stroke * 3f), 0f),
                    )
                SpokenLook.Line.wavy -> {
                    // Segments of width step bend alternately up and down around a base shifted
                    // down by amp; a control point 2×amp away makes each segment peak amp from the
                    // base. A 1.8 px stroke gives amp 2.16 and step 7.2.
                    val amp = maxOf(stroke * 1.2f, 1.5f)
                    val step = maxOf(stroke * 4f, 3f)
                    val base = y + amp
                    val wave = Path()
                    wave.moveTo(left, base)
                    var px = left
                    var up = true
                    while (px < right) {
                        // The last segment is shortened so the wave ends exactly at right.
                        val next = minOf(px + step, right)
                        wave.quadraticTo(
                            (px + next) / 2f, if (up) base - amp * 2f else base + amp * 2f,
                            next, base)
                        px = next
                        up = !up
                    }
                    scope.drawPath(wave, brush, style = Stroke(width = stroke))
                }
            }
        }
        li++
    }
}

/** Opens the page built from [link] and [base], when one can be built. */
fun lookupOpen(link: String, base: String?) {
    // When no URL can be built nothing is opened.
    val url = WiktionaryUrl.buildUrl(link, base) ?: return
    BrowserLauncher.openUrl(url)
}

/** Index just past the first sentence end at or after [index], or the text's length when there is none. */
fun sentenceEnd(text: String, index: Int): Int {
    // index is clamped, so negative values start at 0 and values past the end return the length.
    var i = index.coerceIn(0, text.length)
    while (i < text.length) {
        val ch = text[i]
        // Incremented before the check, so the result lies just past the end character: "Hi. Yo"
        // from 0 gives 3, and newline counts as an end.
        i++
        if (".!?\u3002\uff01\uff1f\n".contains(ch)) break
    }
    return i
}

/** The five highlight colours as dots in a row, the one [lastLook] uses ringed. */
@Composable
fun ColourDots(
    lastLook: NoteStyle, pick: (NoteColor) -> Unit,
) {
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
    ) {
        // Always these five colours in this order; the ring only shows when lastLook has no custom
        // colour and its highlight colour matches.
        for (colour in listOf(NoteColor.yellow, NoteColor.green, NoteColor.blue, NoteColor.pink, NoteColor.purple)) {
            val current = lastLook.customColor == null && colour == lastLook.highlightColor
            Box(
                Modifier.size(26.dp).clip(CircleShape)
                    .background(NoteStyle(colour).backgroundColor())
                    .border(if (current) 2.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                    .semantics {
                        // Each dot is announced by its localized colour name, as a button, and as
                        // selected when ringed.
                        contentDescription = localized(colour.displayName)
                        selected = current
                        role = Role.Button
                    }
                    .clickable { pick(colour) },
            )
        }
    }
}

/**
 * Draws a hyphen at the end of each line that breaks at a soft hyphen, so a word split across
 * lines shows where it goes on.
 */
private fun DrawScope.drawSoftHyphens(layout: TextLayoutResult, measurer: TextMeasurer, color: Color) {
    // getLineEnd is exclusive, so the character at end − 1 is the last one on the line.
    val text = layout.layoutInput.text.text
    // The last line ends the block, never inside a word.
    for (line in 0 until layout.lineCount - 1) {
        val end = layout.getLineEnd(line)
        // Lines ending in anything other than a soft hyphen get no hyphen; the end > 0 check keeps
        // end − 1 from going negative.
        if (end <= 0 || text[end - 1] != '\u00ad') continue
        // The hyphen is drawn past the line's right edge at its top, in the layout's own text
        // style with only the colour changed.
        drawText(
            measurer, "-",
            topLeft = Offset(layout.getLineRight(line), layout.getLineTop(line)),
            style = layout.layoutInput.style.copy(color = color),
        )
    }
}
