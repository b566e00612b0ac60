package com.garrelia.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.garrelia.core.manuscript.BlockKind
import com.garrelia.core.manuscript.StyledText

/**
 * Lays the [manuscript]'s paragraph and character styles over the text when it is
 * the manuscript's own text; any other text passes through unchanged. The offset
 * mapping is always the identity.
 */
internal class PageTextTransformation(
    private val manuscript: StyledText,
    private val fontSizes: Map<String, TextUnit>,
    private val fontFamilyResolver: (String) -> FontFamily?,
    private val defaultColor: Color
) : VisualTransformation {
    /** Compared in [equals] and used as the hash code. */
    private val contentId = manuscript.version

    override fun filter(text: AnnotatedString): TransformedText {
        // Only an exact match with the manuscript's text is styled. After any edit, the text falls
        // back to being shown plain.
        if (text.text != manuscript.text) {
            // Text that isn't this manuscript's is shown as it is.
            return TransformedText(text, OffsetMapping.Identity)
        }

        val decorated = AnnotatedString.Builder(manuscript.normalizedText())
        // Each key is an anchor's offset in the text and each value is its id. A repeated offset
        // keeps only its last id.
        val anchorsById = manuscript.pictures().toMap()

        // Paragraph styles first, then the character runs.
        manuscript.paragraphs().forEach { paragraph ->
            if (paragraph.span.length == 0) return@forEach
            val kind = paragraph.kind
            // The first anchor with an offset in [start, end) is used. Because end is exclusive,
            // an anchor at the end offset belongs to the next paragraph.
            val pictureAnchorId = anchorsById.entries.firstOrNull {
                paragraph.span.start <= it.key && it.key < paragraph.span.end
            }?.value
            decorated.addStyle(
                paragraphStyleFor(kind, pictureAnchorId),
                paragraph.span.start, paragraph.span.end
            )
        }

        manuscript.looks().forEach { run ->
            val kind = run.kind
            // Headings of level 1 or lower get 26sp, deeper headings get 21sp, and all other runs
            // get 17sp.
            val fontSize = when (kind) {
                is BlockKind.Heading -> if (kind.level <= 1) 26.sp else 21.sp
                else -> 17.sp
            }
            val weight = if (run.bold) FontWeight.Bold else null
            val italic = if (run.italic) FontStyle.Italic else null
            val family = run.font?.let(fontFamilyResolver)

            decorated.addStyle(
                SpanStyle(
                    // Marked runs take the given color; all others keep the default.
                    color = if (run.marker) defaultColor else Color.Unspecified,
                    fontSize = fontSize,
                    fontWeight = weight,
                    fontStyle = italic,
                    fontFamily = family
                ),
                run.span.start, run.span.end
            )
        }

        return TransformedText(decorated.toAnnotatedString(), OffsetMapping.Identity)
    }

    /**
     * List items are indented by level (0 to 2); pictures are centered, with the line
     * height taken from [fontSizes] for the picture's anchor id when there is one.
     */
    private fun paragraphStyleFor(kind: BlockKind, pictureAnchorId: String?): ParagraphStyle {
        return when (kind) {
            is BlockKind.ListItem -> {
                // Levels outside 0..2 are clamped. The first line is indented 0, 24 or 48sp, and
                // wrapped lines sit 24sp further in. For example, level 5 gives 48sp and 72sp.
                val level = kind.level.coerceIn(0, 2)
                val indent = 24 * level
                ParagraphStyle(
                    textIndent = TextIndent(
                        firstLine = indent.sp,
                        restLine = (indent + 24).sp
                    )
                )
            }

            BlockKind.Picture -> {
                // With no anchor, or no size listed for its id, the line height stays unspecified.
                val fontSize = pictureAnchorId?.let { fontSizes[it] } ?: TextUnit.Unspecified
                ParagraphStyle(
                    textAlign = TextAlign.Center,
                    lineHeight = fontSize,
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Bottom,
                        trim = LineHeightStyle.Trim.None
                    )
                )
            }

            else -> ParagraphStyle()
        }
    }

    /**
     * The manuscript is compared by identity, so an equal but separate manuscript does not match.
     * fontFamilyResolver and defaultColor are not compared.
     */
    override fun equals(other: Any?): Boolean = other is PageTextTransformation &&
            other.manuscript === manuscript &&
            other.contentId == contentId &&
            other.fontSizes == fontSizes

    /**
     * Equal instances always share contentId, so this agrees with equals.
     */
    override fun hashCode(): Int = contentId
}
