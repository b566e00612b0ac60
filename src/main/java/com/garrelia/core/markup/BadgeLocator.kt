package com.garrelia.core.markup

import com.garrelia.core.model.JsonFields.withFields
import com.garrelia.core.model.MarkLink
import com.garrelia.core.model.stringField
import kotlinx.serialization.json.JsonObject
import kotlin.math.max
import kotlin.math.min

/**
 * Finds "link badges" on a page and reads/writes the link each mark can carry.
 */
internal object BadgeLocator {
    /** A placed chip: its link, its centre in the scaled content box and the selection it belongs to. */
    data class Badge(val link: MarkLink, val centre: InkVector, val selection: Selection)

    /** The link a mark carries if it is usable, else null. */
    private fun parseLink(obj: JsonObject): MarkLink? = MarkLink.fromJson(obj["link"])?.takeIf { it.isUsable() }

    /** The first usable link among the selected boxes, images, shapes and strokes, in that order. */
    fun firstSelectedLink(selection: Selection, markup: MarkupPage): MarkLink? {
        // The order of concatenation sets priority: boxes win over images, then shapes, then
        // strokes.
        val all = markup.rawBoxes.filter { it.stringField("id") in selection.boxes } +
            markup.rawImages.filter { it.stringField("id") in selection.images } +
            markup.rawShapes.filter { it.stringField("id") in selection.shapes } +
            markup.rawStrokes.filter { it.stringField("id") in selection.strokes }
        return all.firstNotNullOfOrNull { parseLink(it) }
    }

    /** A new [MarkupPage] with [link] stamped on the marks in [selection]; an unusable link counts as none. */
    fun stampLink(markup: MarkupPage, selection: Selection, link: MarkLink?): MarkupPage {
        // An unusable link is stamped the same as passing null.
        val linkJson = link?.takeIf { l -> l.isUsable() }?.toJson()
        fun tagLinks(list: List<JsonObject>, ids: Set<String>) = list.map {
            if (it.stringField("id") in ids) {
                it.withFields("link" to linkJson)
            } else {
                it
            }
        }
        return BadgeLayout.build(
            markup,
            tagLinks(markup.rawStrokes, selection.strokes).map { InkStroke.fromJson(it) },
            tagLinks(markup.rawShapes, selection.shapes).map { PageShape.fromJson(it) },
            tagLinks(markup.rawBoxes, selection.boxes),
            tagLinks(markup.rawImages, selection.images),
        )
    }

    /** The placed chips in mark order; a group gets a single chip, from its first linked mark. */
    fun badgesOf(markup: MarkupPage): List<Badge> {
        val out = mutableListOf<Badge>()
        val seen = mutableSetOf<String>()
        fun addBadge(mark: JsonObject, selection: Selection) {
            val link = parseLink(mark) ?: return
            val group = mark.stringField("group")
            // Only a group's first linked mark places a chip. Unlinked marks returned above, so
            // they never claim the group.
            if (group != null && !seen.add(group)) return
            // A grouped chip is placed against the resolved selection, not the single mark.
            val placed = if (group == null) selection else BadgeLayout.resolve(selection, markup)
            val b = BadgeLayout.bounds(placed, markup)
            // The centre is clamped so a chip of radius 11 stays inside, with x in [11, 989] and y
            // in [11, scale−11]. For example, maxX 995 gives 989 and minY 3 gives 11. Empty bounds
            // place no chip.
            if (!b.isEmpty) out.add(Badge(link, InkVector(min(max(b.maxX, 11.0), 1000.0 - 11.0), min(max(b.minY, 11.0), markup.pdfCoordinateScale - 11.0)), placed))
        }

        for (item in markup.allZ) when (item) {
            is Mark.Stroke -> addBadge(item.mark.json, Selection(strokes = setOf(item.mark.id)))
            is Mark.Shape -> addBadge(item.mark.json, Selection(shapes = setOf(item.mark.id)))
            is Mark.Box -> addBadge(item.mark.json, Selection(boxes = setOf(item.mark.id)))
            is Mark.Image -> addBadge(item.mark.json, Selection(images = setOf(item.mark.id)))
        }
        return out
    }

    /** The link of the selection at [point], else of the last chip within reach of it. */
    fun badgeAt(point: InkVector, markup: MarkupPage, tolerance: Double = 8.0): MarkLink? {
        // A link on the selection under the point takes precedence over any chip.
        BadgeLayout.hitTest(markup, point, BadgeLayout.FilterCategory.entries.toSet(), tolerance)?.let { own ->
            firstSelectedLink(own, markup)?.let { return it }
        }
        // The chip radius plus half the tolerance, so the default of 8 gives 15.
        val r = 11.0 + tolerance / 2.0
        // Where chips overlap, the one from the later mark wins.
        return badgesOf(markup).lastOrNull { badge -> (badge.centre.minus(point)).length <= r }?.link
    }
}
