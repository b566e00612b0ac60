package com.garrelia.core.markup

import com.garrelia.core.storage.string
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Three-way merge of a markup page.
 *
 * [mine] is diffed against nothing of its own; instead, whatever [theirs] changed relative to the
 * common ancestor ([base]) is applied onto [mine] for each top-level id-bearing array, so both
 * sides' additions survive.
 *
 * Rules per entity id (shapes/boxes/images, and each `ink.strokes` entry):
 *  - changed on [theirs] vs [base] → their version (or its deletion) wins;
 *  - otherwise → [mine]'s version is kept;
 *  - added on [theirs] → spliced in just after its nearest preceding neighbour (in [theirs]'
 *    order) that is already in the result, or at the front when there is none.
 * All other keys of the page come from [mine].
 */
object MarkupMerger {

    /**
     * Merge [theirs] into [mine] over their common [base]. Returns [theirs] when [mine] has not
     * changed since [base].
     */
    fun merge(mine: MarkupPage, base: MarkupPage, theirs: MarkupPage): MarkupPage {
        // Theirs is returned whole, including page keys other than the merged lists.
        if (mine.jsonObject == base.jsonObject) return theirs
        val strokes = mergeLists(mine.rawStrokes, base.rawStrokes, theirs.rawStrokes)

        val json = LinkedHashMap<String, JsonElement>(mine.jsonObject)
        // An existing ink wrapper is kept even with no strokes, and it then holds an empty strokes
        // array.
        if (strokes.isEmpty() && mine.jsonObject["ink"] == null) {
            json.remove("ink") // don't fabricate an ink wrapper for a stroke-less document
        } else {
            // Keys of mine's ink other than strokes carry over untouched.
            val ink = (mine.jsonObject["ink"] as? JsonObject).orEmpty().toMutableMap()
            ink["strokes"] = JsonArray(strokes)
            json["ink"] = JsonObject(ink)
        }
        json.putArray("shapes", mergeLists(mine.rawShapes, base.rawShapes, theirs.rawShapes))
        json.putArray("boxes", mergeLists(mine.rawBoxes, base.rawBoxes, theirs.rawBoxes))
        json.putArray("images", mergeLists(mine.rawImages, base.rawImages, theirs.rawImages))
        return MarkupPage(JsonObject(json))
    }

    /** Three-way merge of one id-bearing list; see the class doc for the rules. */
    private fun mergeLists(
        mine: List<JsonObject>,
        base: List<JsonObject>,
        theirs: List<JsonObject>,
    ): List<JsonObject> {
        // The first entry wins when an id occurs more than once.
        val theirsById = LinkedHashMap<String, JsonObject>().apply {
            // Entries without an id all share the empty key, so only the first of them counts.
            for (element in theirs) putIfAbsent(idOf(element), element)
        }
        val baseById = LinkedHashMap<String, JsonObject>().apply {
            for (element in base) putIfAbsent(idOf(element), element)
        }
        // "changed" = differs from the base, which includes "added since base" and "deleted
        // since base" (a deletion is a change away from presence).
        val changed = (theirsById.keys + baseById.keys).filterTo(HashSet()) { id ->
            theirsById[id] != baseById[id]
        }
        // Nothing changed on theirs, so mine comes back untouched, duplicates included.
        if (changed.isEmpty()) return mine
        val merged = mine.mapNotNull { element ->
            val id = idOf(element)
            // A changed id missing from theirs is a deletion, and mapNotNull drops it. Every copy
            // of that id in mine becomes theirs' first copy.
            if (id in changed) theirsById[id] else element
        }.toMutableList()
        // Theirs-only additions: splice each just after its nearest preceding neighbour that
        // survives in the merged list, else at the front — mutating as we go, so later
        // insertions can anchor on earlier ones.
        for ((index, element) in theirs.withIndex()) {
            val id = idOf(element)
            // Unchanged ids are skipped, so an entity mine deleted stays deleted.
            if (id !in changed || merged.any { idOf(it) == id }) continue
            // With theirs [A, X, B], X new and A at merged index 2, the anchor is 2 and X goes to
            // 3. Preceding ids absent from merged are passed over.
            val anchorIndex = theirs.subList(0, index).asReversed().firstNotNullOfOrNull { prev ->
                merged.indexOfFirst { idOf(it) == idOf(prev) }.takeIf { it >= 0 }
            }
            merged.add(if (anchorIndex == null) 0 else anchorIndex + 1, element)
        }
        return merged
    }

    /** Drop the key entirely for an empty array, rather than serialising `"shapes": []`. */
    private fun MutableMap<String, JsonElement>.putArray(key: String, elements: List<JsonObject>) {
        if (elements.isEmpty()) remove(key) else this[key] = JsonArray(elements)
    }

    /** Entity identity; objects without an id share the empty one. */
    private fun idOf(element: JsonObject): String = element.string("id").orEmpty()
}
