package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import com.garrelia.core.model.NoteColor
import java.util.IdentityHashMap
import kotlin.math.abs

/**
 * Holds the shared selection state, the drag position, and a registry of
 * every registered text block's layout geometry.
 */
class GestureBinder {
    /**
     * Keys are compared by identity, so blocks sharing one places array share one entry, and the
     * latest register call replaces the earlier geometry.
     */
    private val layoutRegistry =
        IdentityHashMap<Any, Triple<TextBlock.Words, LayoutCoordinates, TextLayoutResult>>()

    /** (start, endExclusive) over raw source text, or null when there's no active selection. */
    var selection by mutableStateOf<Pair<Int, Int>?>(null)

    /** The text block the current selection is anchored on. */
    var menuBlock by mutableStateOf<TextBlock.Words?>(null)

    var menuOffset by mutableStateOf(Offset.Zero)

    /** Provides label text for a range. */
    var textOf: (Int, Int) -> String = { _, _ -> "" }

    /** Receives a range together with a note color and a flag. */
    var onMark: (Int, Int, NoteColor?, Boolean) -> Unit = { _, _, _, _ -> }

    var onReadAloud: ((Int) -> Unit)? = null
    var onPlay: ((Int) -> Unit)? = null
    var onExplain: ((Int, String) -> Unit)? = null

    /** Translates words, and where they start when known; looks words up (and keeps them in Vocabulary). */
    var onTranslate: (String, Int?) -> Unit = { _, _ -> }
    var onLookUp: (String) -> Unit = {}

    /** Blocks sharing the same places array map to the same registry entry. */
    private fun registryKey(block: TextBlock.Words): Any = block.places ?: block

    fun register(block: TextBlock.Words, coords: LayoutCoordinates, layout: TextLayoutResult) {
        layoutRegistry[registryKey(block)] = Triple(block, coords, layout)
    }

    fun unregister(block: TextBlock.Words) {
        layoutRegistry.remove(registryKey(block))
    }

    fun sameBlock(a: TextBlock.Words?, b: TextBlock.Words): Boolean =
        a != null && registryKey(a) === registryKey(b)

    fun clear() {
        selection = null
        menuBlock = null
    }

    /**
     * Maps a window position to exactly one `(block, offset)`, preferring
     * a block that contains the position both ways (of two pages side by side,
     * the one under it), then one whose vertical extent contains it, then the block
     * with the smallest vertical distance to the position.
     */
    fun hitTest(position: Offset): Pair<TextBlock.Words, Int>? {
        // Detached coordinates are skipped because window conversions need attached layout.
        val candidates = layoutRegistry.values.filter { it.second.isAttached }
        if (candidates.isEmpty()) return null

        val verticalBounds = { coords: LayoutCoordinates -> coords.boundsOf() }
        val y = position.y

        val chosen = candidates.firstOrNull { (_, coords, _) ->
            val local = coords.windowToLocal(position)
            local.x in 0f..coords.size.width.toFloat() && local.y in 0f..coords.size.height.toFloat()
        } ?: candidates.firstOrNull { (_, coords, _) ->
            // When several blocks contain y, the first in registry iteration order wins.
            val (yStart, yEnd) = verticalBounds(coords)
            y in yStart..yEnd
        } ?: candidates.minByOrNull { (_, coords, _) ->
            val (yStart, yEnd) = verticalBounds(coords)
            // The distance is measured to the nearer top or bottom edge.
            minOf(abs(y - yStart), abs(y - yEnd))
        }

        val (block, coords, layout) = chosen ?: return null
        val localOffset = coords.windowToLocal(position)
        return block to layout.getOffsetForPosition(localOffset)
    }

    /** Converts a window position into the block's local space, or null when it isn't registered or attached. */
    fun localOffset(block: TextBlock.Words, position: Offset): Offset? {
        val coords = layoutRegistry[registryKey(block)]?.second ?: return null
        if (!coords.isAttached) return null
        return coords.windowToLocal(position)
    }

    /**
     * Returns the top edge in window space and the top plus height.
     */
    private fun LayoutCoordinates.boundsOf(): Pair<Float, Float> {
        val start = localToWindow(Offset.Zero).y
        return start to (start + size.height)
    }

    companion object {
        /**
         * Builds the ordered source range spanning two anchors, widened to
         * whole words at both ends (independent of their order).
         *
         * @param aBlock First text block.
         * @param aOffset Character offset within the first block.
         * @param bBlock Second text block.
         * @param bOffset Character offset within the second block.
         * @return Ordered (start, endExclusive) source range, or null.
         */
        fun between(
            aBlock: TextBlock.Words,
            aOffset: Int,
            bBlock: TextBlock.Words,
            bOffset: Int,
        ): Pair<Int, Int>? {
            val aPlaces = aBlock.places ?: return null
            // The offset is clamped to the last character index, so a caret past the end still
            // maps to a place (length 5, offset 9 → 4; empty text → 0). If places is shorter than
            // that, the result is null.
            val aAbsStart = aPlaces.getOrNull(aOffset.coerceIn(0, maxOf(aBlock.text.length - 1, 0))) ?: return null
            val bPlaces = bBlock.places ?: return null
            val bAbsStart = bPlaces.getOrNull(bOffset.coerceIn(0, maxOf(bBlock.text.length - 1, 0))) ?: return null

            // The anchors are ordered by absolute source position, not argument order, so dragging
            // backwards gives the same range as dragging forwards.
            val (first, firstLocal, second, secondLocal) =
                if (aAbsStart <= bAbsStart) listOf(aBlock, aOffset, bBlock, bOffset)
                else listOf(bBlock, bOffset, aBlock, aOffset)
            val firstBlock = first as TextBlock.Words
            val firstAnchor = firstLocal as Int
            val secondBlock = second as TextBlock.Words
            val secondAnchor = secondLocal as Int

            val firstSize = firstBlock.text.length
            val firstRange = HtmlTextParser.trimToWordRange(firstBlock.text.text, firstAnchor, minOf(firstAnchor + 1, firstSize))
            val startOffset = firstRange.takeUnless { it.isEmpty() }?.first ?: firstAnchor

            val secondSize = secondBlock.text.length
            val secondRange = HtmlTextParser.trimToWordRange(secondBlock.text.text, secondAnchor, minOf(secondAnchor + 1, secondSize))
            // The word range is inclusive, so its end becomes exclusive (word 4..7 → 8). An empty
            // result falls back to the single character at the anchor.
            val endExclusive = secondRange.takeUnless { it.isEmpty() }?.let { it.last + 1 } ?: (secondAnchor + 1)

            val start = HtmlTextParser.sourceSpan(firstBlock, startOffset, firstSize)?.first ?: return null
            // The span is taken from 0 and only its end is used, giving the source position just
            // after the last selected character.
            val end = HtmlTextParser.sourceSpan(secondBlock, 0, endExclusive.coerceAtMost(secondSize))?.second ?: return null
            // An empty or inverted span yields null rather than a zero-length selection.
            return if (end > start) start to end else null
        }
    }
}

/** A selection that may run across the blocks of a page. */
typealias TextSelectionState = GestureBinder
