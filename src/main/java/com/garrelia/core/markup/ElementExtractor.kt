package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer

/** Builds page elements from the text boxes of a `MarkupPage`. */
object ElementExtractor {

    /** An element on the page, built from a markup text box. */
    data class Element(
        val id: String,
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        /** Box kind followed by its text, e.g. "Sticky note: ...". */
        val label: String,
        /** Author line, present only when authors are shown. */
        val value: String?,
    )

    /**
     * Builds elements from already-decoded text boxes, ordered by y, then x.
     * When [showAuthors] is set, each element's `value` carries the author line.
     */
    fun layoutElements(boxes: List<TextBox>, showAuthors: Boolean): List<Element> =
        boxes
            .sortedWith(compareBy<TextBox>({ it.y }, { it.x }))
            .map { box ->
                Element(
                    id = box.id,
                    x = box.x,
                    y = box.y,
                    width = box.width,
                    height = box.height,
                    label = describe(box),
                    value = authorLabel(box, showAuthors),
                )
            }

    /** Decodes the page's boxes, skipping any that fail, and builds elements; no markup gives no elements. */
    fun extractElements(markup: MarkupPage?, showAuthors: Boolean): List<Element> {
        // No markup gives an empty list.
        val data = markup?.rawBoxes ?: return emptyList()
        // A box that throws while decoding is dropped, so one bad box never hides the rest of the
        // page.
        val boxes = data.mapNotNull { raw ->
            runCatching { TextBox.fromJson(raw) }.getOrNull()
        }
        return layoutElements(boxes, showAuthors)
    }

    fun describe(box: TextBox): String {
        val kind: String = when {
            // Any non-sticky box is a text box, whether or not it is collapsed.
            box.kind != Positioning.sticky -> Localizer.localize("Text box")
            box.collapsed -> Localizer.localize("Folded sticky note")
            else -> Localizer.localize("Sticky note")
        }
        val lists = box.listMarkers()
        val bodyLines = box.lineRanges().mapIndexed { index, range ->
            val text = box.text.substring(range)
            // Markers are matched to lines by index; a line without a marker is read as plain
            // text.
            when (val seg = lists.getOrNull(index)) {
                is Segment.Text -> "${seg.text} $text"
                is Segment.Check ->
                    "${if (seg.checked) Localizer.localize("ticked") else Localizer.localize("not ticked")}, $text"
                null -> text
            }
        }
        // Trimming means a blank or whitespace-only box reads as its kind alone.
        val body = bodyLines.joinToString("\n").trim()
        // e.g. "Sticky note: Buy milk", or just "Sticky note" when empty.
        return if (body.isEmpty()) kind else "$kind: $body"
    }

    fun authorLabel(box: TextBox, showAuthors: Boolean): String? {
        if (!showAuthors) return null
        // A box without an author name gets no author line, even when authors are shown.
        val name = box.author?.name ?: return null
        return Localizer.localize("by %1\$@", name)
    }
}
