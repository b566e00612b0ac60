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

private class TextLayoutRunner(
    val book: Book,
    val fontResolver: FontFamily.Resolver,
    val density: Density,
    val layoutDirection: LayoutDirection,
    val style: PageFrame,
    val settings: NoteTheme,
    val maxWidth: Float,
    val annotator: (PageNote) -> AnnotatedString?,
) {
    /** Lays out [blocks] at [widthPx] on the default dispatcher. */
    suspend fun measureAsync(widthPx: Int, blocks: List<AnnotationItem>, modeKey: Any) =
        withContext(Dispatchers.Default) {
            // A fresh measurer per call with cache size 0, created on the Default dispatcher, so
            // no measurer or cache is shared between calls.
            val measurer = TextMeasurer(fontResolver, density, layoutDirection, 0)
            // Fixed spacings are given in dp and scaled to pixels. At density 2 the image gap is 3
            // px and the extra line space is 34 px.
            TextFlowLayout.layout(
                widthPx = widthPx,
                blocks = formatParagraphs(blocks, settings),
                pageWidthDp = style.contentWidth,
                pageHeightDp = style.contentHeight,
                indentDp = maxWidth,
                measure = TextFlowLayout.lineMeasurer(measurer, settings.text, settings.justified),
                wordWidth = { word -> (TextStyleFactory.measureWidth(word) * density.density).roundToInt() },
                imageSize = { path -> imageSizeOf(book, path) },
                imageGapPx = 1.5f * density.density,
                lineExtraPx = 17f * density.density,
                modeKey = modeKey,
                density = density.density,
                noteHeight = { note, width -> measureNote(measurer, note, width) },
            )
    }

    /** Height of a note's text, measured at [widthPx] minus the note's indent;
     *  null when the annotator yields no text for it. */
    private fun measureNote(measurer: TextMeasurer, note: PageNote, widthPx: Int): Float? {
        // Without annotated text a note has no measured height.
        val annotated = annotator(note) ?: return null
        // The available width shrinks by measureWidth of the note as a Words item, scaled by
        // density and rounded. For example, 600 − round(20 × 2) = 560 px.
        return NoteSpanFactory.measureHeight(
            textMeasurer = measurer,
            annotated = annotated,
            maxWidthPx = widthPx - (TextStyleFactory.measureWidth(
                AnnotationItem.Words(annotated, indent = note.indent),
            ) * density.density).roundToInt(),
            density = density,
            hasLink = note.mark.link != null,
            bubble = note.mark.style.kind == NoteDisplayStyle.bubble,
            sticky = note.mark.style.kind == NoteDisplayStyle.sticky,
        )
    }
}
