package com.garrelia.core.markup

import kotlin.math.max
import kotlin.math.min

/**
 * Editing state for a text box: the document, the selection and the style
 * planned for the next insert.
 */
public class EditSession(document: TextBox) {
    public var document: TextBox = document
        private set
    /**
     * Starts as a caret at the end of the text.
     */
    public var selection: Pair<Int, Int> = document.text.length to document.text.length
        private set

    /** Active after a collapsed selection applies a style; the next insert uses it. */
    private var pendingStyle: WordsStyle? = null

    public val hasSelection: Boolean get() = selection.first != selection.second

    public val currentStyle: WordsStyle
        get() = document.styleBetweenOr(selection.first, selection.second, pendingStyle)

    public val currentParagraph: BoxParagraph
        get() = document.getParagraph(document.lineIndexesIn(selection.first, selection.second).first())

    /**
     * Baseline that replaceDocument compares incoming styles against.
     */
    private var lastStyle: WordsStyle = document.currentStyle()
    private var revision = 0

    public fun setSelection(start: Int, end: Int) {
        val count = document.text.length
        // Ordered and clamped: (10, 3) on 5 characters gives (3, 5).
        val range = min(start, end).coerceIn(0, count) to max(start, end).coerceIn(0, count)
        // Setting the same range again keeps the pending style.
        if (range != selection) {
            // A move drops the pending style.
            pendingStyle = null
        }
        selection = range
    }

    /** Applies a transform to the document and bumps the revision. */
    public fun update(transform: (TextBox) -> TextBox) {
        document = transform(document)
        revision += 1
    }

    public fun insertText(start: Int, end: Int, replacement: String, isHardware: Boolean) {
        val oldSelection = selection
        val old = document
        revision += 1
        // List shortcuts apply only to non-hardware input in horizontal text.
        if (!isHardware && !old.vertical) {
            val lines = old.lineRanges()
            val lineIndex = old.lineIndexesIn(start, start).first()
            val paragraph = old.getParagraph(lineIndex)
            val line = lines[lineIndex]
            val lineEnd = line.last + 1 // exclusive
            // A bare Return on an empty list item outdents it, or ends the list at level 0.
            if (
                replacement == "\n" && start == end &&
                paragraph.list != null && line.isEmpty()
            ) {
                // Level above 0 outdents one step. At level 0 the list is removed.
                val outdentSeveral = paragraph.level > 0
                document = old.applyChange(
                    if (outdentSeveral) ParagraphChange.Indent(-1) else ParagraphChange.List(null),
                    start, start,
                )
                selection = start to start
                return
            }
            // Typing a list marker and a space starts the list: the marker is stripped.
            if (replacement == " " && start == end && paragraph.list == null && start == lineEnd) {
                // The space is not inserted yet, so it is appended before parsing.
                val marker = ListMarkerMatcher.parseListMarker(
                    old.text.substring(line.first, lineEnd) + " "
                )
                if (marker != null) {
                    // The length less one leaves out the typed space: for "- " only "-" is
                    // removed.
                    val replaced = old.replaceText(line.first, line.first + marker.length - 1, "")
                    val beginning = replaced.applyChange(ParagraphChange.List(marker.list), line.first, line.first)
                    document = if (marker.checked) beginning.applyChange(ParagraphChange.Check(true), line.first, line.first) else beginning
                    selection = line.first to line.first
                    pendingStyle = null
                    return
                }
            }
            // Backspace at the start of a list item strips the list and its indent.
            if (replacement.isEmpty() && end - start == 1 && !hasSelection && oldSelection.second == end) {
                val endLineIndex = old.lineIndexesIn(end, end).first()
                if (old.getParagraph(endLineIndex).list != null && lines[endLineIndex].first == end) {
                    document = old.applyChange(ParagraphChange.List(null), end, end)
                        .applyChange(ParagraphChange.Indent(-5), end, end)
                    selection = end to end
                    return
                }
            }
        }
        // Inserted text is styled from its position and the pending style.
        val inherited = old.styleAtOrDefault(start, pendingStyle)
        document = old.replaceText(start, end, replacement, inherited)
        // Hardware input keeps the pending style for the next key.
        if (!isHardware) {
            pendingStyle = null
        }
        val caret = start + replacement.length
        selection = caret to caret
    }

    /** A collapsed selection plans the next insert instead of touching stored text. */
    public fun applyStyle(change: TextStyleChange) {
        revision += 1
        if (!hasSelection) {
            // A reset starts from the document's style; other changes build on the pending style.
            val basis = if (change == TextStyleChange.Plain) {
                document.currentStyle()
            } else {
                pendingStyle ?: WordsStyle()
            }
            pendingStyle = basis.applyChange(change)
            return
        }
        document = document.applyStyle(change, selection.first, selection.second)
    }

    public fun applyFormat(change: ParagraphChange) {
        revision += 1
        document = document.applyChange(change, selection.first, selection.second)
    }

    /** Takes the style of a replacement document while keeping this one's text and geometry. */
    public fun replaceDocument(doc: TextBox) {
        val old = lastStyle
        var kept = document.currentStyle()
        // Where the incoming style differs from the last one seen, its value is used. Otherwise the
        // session's own value stays.
        for (property in WordsStyle.StyleProperty.entries) {
            if (!doc.currentStyle().sameProperty(property, old)) {
                kept = kept.takeProperty(property, doc.currentStyle())
            }
        }
        // Updated before the comparison, so the next call measures against this document.
        lastStyle = doc.currentStyle()
        val fixed = doc.copy(
            text = document.text,
            x = document.x, y = document.y, width = document.width, height = document.height,
            runs = document.runs,
            paragraphs = document.paragraphs,
            autoWidth = document.autoWidth,
        ).withStyle(kept)
        // Only a real change bumps the revision.
        if (fixed != document) {
            document = fixed
            revision += 1
        }
    }

    /** The document without its trailing newlines. */
    public fun stripTrailingNewlines(): TextBox {
        var text = document
        while (text.text.endsWith("\n")) {
            text = text.copy(text = text.text.dropLast(1))
        }
        // Returns a copy; the session's document is left as it is.
        return text.mergeRuns().trimTrailingParagraphs()
    }

    public companion object {
        /** The single differing span: common prefix and suffix are kept. */
        public fun diff(old: String, new: String, caretBefore: Int): Triple<Int, Int, String> {
            var prefix = 0
            val limit = min(old.length, new.length)
            while (prefix < limit && old[prefix] == new[prefix]) {
                prefix++
            }
            // The prefix never reaches past the caret, less the inserted length.
            prefix = min(prefix, max(caretBefore - (new.length - old.length).coerceAtLeast(0), 0))
            var suffix = 0
            // Keeps the suffix from overlapping the prefix in either string.
            val tailLimit = min(old.length, new.length) - prefix
            while (suffix < tailLimit && old[old.length - 1 - suffix] == new[new.length - 1 - suffix]) {
                suffix++
            }
            val replacedEnd = old.length - suffix
            val replacement = new.substring(prefix, new.length - suffix)
            return Triple(prefix, replacedEnd, replacement)
        }
    }
}
