package com.garrelia.desktop

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.garrelia.core.epub.Book
import com.garrelia.core.model.NoteDisplayStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

internal class TextLayoutRunner(
    val book: Book,
    val fontResolver: FontFamily.Resolver,
    val density: Density,
    val layoutDirection: LayoutDirection,
    val style: PageFrame,
    val settings: NoteTheme,
    val maxWidth: Float,
    val annotator: (PageNote) -> AnnotatedString?,
) {
    /** Lays out chapter [chapter]'s [blocks] at [widthPx] on the default dispatcher. */
    suspend fun measureAsync(widthPx: Int, blocks: List<AnnotationItem>, modeKey: Any, chapter: Int = 0) =
        withContext(Dispatchers.Default) {
            // A fresh measurer per call with cache size 0, created on the Default dispatcher, so
            // no measurer or cache is shared between calls.
            val measurer = TextMeasurer(fontResolver, density, layoutDirection, 0)
            // Fixed spacings are given in dp and scaled to pixels. At density 2 the image gap is 3
            // px and the extra line space is 34 px.
            val fontPx = settings.body.fontSize.value * density.density * density.fontScale
            TextFlowLayout.layout(
                chapter = chapter,
                chapterBlocks = formatParagraphs(blocks, settings),
                blockWidth = minOf(widthPx, style.contentWidth),
                pageHeight = style.contentHeight,
                gap = maxOf(1.5f * density.density, ((settings.paragraphSpacing ?: 0.0) * fontPx).toFloat()),
                measurer = TextFlowLayout.lineMeasurer(measurer, settings.body, settings.justified),
                listIndentPx = { word -> (TextStyleFactory.indentFor(word) * density.density).roundToInt() },
                pictureSize = { picture -> imageSizeOf(book, picture.path) },
                maxScale = maxWidth,
                ruleHeight = 17f * density.density,
                chapterTag = modeKey,
                cssBase = density.density,
                noteHeight = { note, width -> measureNote(measurer, note, width) },
            )
    }

    /** Height of a note's text, measured at [widthPx] minus the note's indent;
     *  null when the annotator yields no text for it. */
    private fun measureNote(measurer: TextMeasurer, note: PageNote, widthPx: Int): Float? {
        // Without annotated text a note has no measured height.
        val annotated = annotator(note) ?: return null
        // The available width shrinks by the indent of the note as a Words item, scaled by
        // density and rounded. For example, 600 − round(20 × 2) = 560 px.
        return NoteSpanFactory.measureHeight(
            measurer = measurer,
            text = annotated,
            maxWidthPx = widthPx - (TextStyleFactory.indentFor(
                TextBlock.Words(annotated, indent = note.indent),
            ) * density.density).roundToInt(),
            density = density,
            hasTitle = note.mark.linked,
            hasKicker = note.mark.resolvedStyle.shape == NoteDisplayStyle.bubble ||
                note.mark.resolvedStyle.shape == NoteDisplayStyle.sticky,
            hasAuthor = note.mark.author != null,
        )
    }
}

/**
 * The blocks as a page shows them: each text block's runs of other scripts set in the fonts
 * [theme] gives those scripts.
 */
internal fun formatParagraphs(blocks: List<AnnotationItem>, theme: NoteTheme): List<AnnotationItem> =
    if (theme.scriptFonts.isEmpty()) blocks
    else blocks.map { if (it is TextBlock.Words) it.copy(text = applyScriptFonts(it.text, theme.scriptFonts)) else it }

/** The pixel size of the picture at [path] in [book], or null when it is missing or unreadable. */
internal fun imageSizeOf(book: Book, path: String): Pair<Int, Int>? =
    readImageSize(book.getResource(path)?.data)?.let { (w, h) -> w.toInt() to h.toInt() }
