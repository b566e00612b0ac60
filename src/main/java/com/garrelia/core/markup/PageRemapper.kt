package com.garrelia.core.markup

import com.garrelia.core.model.ReadingNote
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * Remaps page-bound side data (marks, notes and their link records) through
 * a page insert or delete.
 *
 * Notes on a deleted page are not changed here; their ids are reported so the
 * caller can decide what to do with them.
 */
object PageRemapper {

    /** Where page [i] ends up after [edit] (null = it was deleted). */
    fun remapIndex(i: Int, edit: Edit): Int? = when (edit) {
        is Edit.Inserted -> if (i >= edit.at) i + 1 else i
        is Edit.Deleted -> when {
            // Deleting page 2 drops page 2, moves page 3 to 2 and leaves page 1 alone.
            i == edit.index -> null
            i > edit.index -> i - 1
            else -> i
        }
    }

    /**
     * Re-aims a page-based location json at the page's new index, or returns
     * null if its page was deleted. Json with an address or path, or without a
     * page, comes back unchanged.
     */
    fun remapJsonPage(json: JsonObject?, edit: Edit): JsonObject? {
        // A location with an address or path is not tied to a page index, so it is left unchanged.
        if (json == null || json["address"] != null || json["path"] != null) return json
        val page = (json["page"] as? JsonPrimitive)?.intOrNull ?: return json
        val to = remapIndex(page, edit) ?: return null  // its page was deleted
        val m = json.toMutableMap()
        m["page"] = JsonPrimitive(to)
        val label = json["label"] as? JsonPrimitive
        // Only the default 1-based label follows the move: page 4 becoming 5 turns "Page 5" into
        // "Page 6". Custom labels are kept.
        if (label?.content == "Page ${page + 1}") m["label"] = JsonPrimitive("Page ${to + 1}")
        return JsonObject(m)
    }

    /** Keeps each record, remapping its `link`; a link to a deleted page is removed. */
    private fun remapLinks(list: List<JsonObject>, edit: Edit): List<JsonObject> = list.map { record ->
        val link = record["link"] as? JsonObject ?: return@map record
        val remapped = remapJsonPage(link, edit)
        // Records whose link did not change are returned as the same object.
        if (remapped == link) record else JsonObject(record.toMutableMap().also {
            if (remapped == null) it.remove("link") else it["link"] = remapped
        })
    }

    fun remapMarks(list: List<MarkupPage>, edit: Edit): List<MarkupPage> {
        // If two entries share a page, the later one wins.
        val olds = list.associateBy { it.pageIndex }
        val news = LinkedHashMap<Int, MarkupPage>()
        for (m in list) {
            // Marks on the deleted page are dropped.
            val page = remapIndex(m.pageIndex, edit) ?: continue
            val map = m.jsonObject.toMutableMap()
            map["page"] = JsonPrimitive(page)
            (map["ink"] as? JsonObject)?.let { ink ->
                map["ink"] = JsonObject(ink.toMutableMap().also {
                    // Strokes are rewritten only when the page already has an ink object.
                    it["strokes"] = JsonArray(remapLinks(m.rawStrokes, edit))
                })
            }
            // Only the lists the page already has are rewritten.
            listOf("boxes" to m.rawBoxes, "shapes" to m.rawShapes, "images" to m.rawImages).forEach { (key, list) ->
                if (key in map) map[key] = JsonArray(remapLinks(list, edit))
            }
            news[page] = MarkupPage(JsonObject(map))
        }
        // Emit only pages whose content changed.
        return (olds.keys + news.keys).sorted().mapNotNull { k ->
            val old = olds[k]
            val new = news[k]
            // When page 3 of 0..3 is deleted, index 3 has nothing moved onto it, so an empty page
            // clears its old marks.
            if (new == null) {
                // Nothing moved onto a page that had marks: emit it empty.
                old?.let { MarkupPage.empty(it.format, k, it.aspect) }
            } else if (new == old) null else new
        }
    }

    /** Returns the notes that changed and the ids of notes whose page was deleted. */
    fun remapNotes(list: List<ReadingNote>, edit: Edit): Pair<List<ReadingNote>, List<String>> {
        val changed = ArrayList<ReadingNote>()
        val orphaned = ArrayList<String>()
        for (note in list) {
            var n = note
            // An explicit page takes precedence over a "page-N" chapter path.
            val old = note.page ?: note.chapterPath?.takeIf { it.startsWith("page-") }
                ?.removePrefix("page-")?.toIntOrNull()
            if (old != null) {
                val anchor = remapIndex(old, edit)
                // Orphaned notes are left out of the changed list.
                if (anchor == null) { orphaned.add(note.id); continue }
                n = n.copy(
                    page = if (note.page != null) anchor else note.page,
                    chapterPath = if (note.chapterPath?.startsWith("page-") == true) "page-$anchor"
                        else note.chapterPath,
                    locationLabel = if (note.locationLabel == "Page ${old + 1}") "Page ${anchor + 1}"
                        else note.locationLabel)
            }
            (note.extra?.get("link") as? JsonObject)?.let { link ->
                val remapped = remapJsonPage(link, edit)
                // Earlier copies keep extra, so it is still the note's non-null extra here.
                if (remapped != link) n = n.copy(extra =
                    JsonObject(n.extra!!.toMutableMap().also { e ->
                        if (remapped == null) e.remove("link") else e["link"] = remapped
                    }))
            }
            // Notes are returned only if some field actually changed.
            if (n != note) changed.add(n)
        }
        return changed to orphaned
    }
}
