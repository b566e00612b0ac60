/*
 * Keeps the sticker list in memory, reads it once from the JSON file when the store is built, and
 * rewrites the whole file after each add or remove. The companion's clipping converters serve both
 * directions: Sticker.toJson writes through them and loading reads back through them. The
 * companion also supplies the emoji palettes.
 */
package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull

/**
 * A collection of stickers, each a clipping ([BadgeLayout.Clipping]) with an
 * optional preview, stored as a JSON array in [file].
 */
class StickerStore(private val file: java.io.File) {

    /**
     * The default id is a fresh uppercase random UUID, so two stickers built from the same
     * clipping still differ in id and in data-class equality.
     */
    data class Sticker(
        val id: String = java.util.UUID.randomUUID().toString().uppercase(),
        val clipping: BadgeLayout.Clipping,
        /** Optional preview of the clipping. */
        val preview: String? = null,
    ) {
        fun toJson() = buildJsonObject {
            put("id", kotlinx.serialization.json.JsonPrimitive(id))
            put("clipping", StickerStore.clippingToJson(clipping))
            preview?.let { put("preview", kotlinx.serialization.json.JsonPrimitive(it)) }
        }
    }

    /**
     * Only addSticker and removeSticker replace this list, and each replacement is saved at once.
     */
    var stickers: List<Sticker> = loadStickers()
        private set

    /** Adds a sticker for the clipping at the front of the collection and saves.
     *  Returns the new sticker, or null when the clipping is empty. */
    fun addSticker(clipping: BadgeLayout.Clipping, preview: String?): Sticker? {
        // An empty clipping leaves both the list and the file untouched.
        if (clipping.isEmpty) return null
        val sticker = Sticker(clipping = clipping, preview = preview)
        // The new sticker goes first, so the list runs newest first.
        stickers = listOf(sticker) + stickers
        saveStickers()
        return sticker
    }

    /** Removes every sticker with the same id from the collection and saves. */
    fun removeSticker(sticker: Sticker) {
        // Stickers match by id alone, not by full equality. The file is saved even when no sticker
        // matched.
        stickers = stickers.filterNot { it.id == sticker.id }
        saveStickers()
    }

    /**
     * A missing or unreadable file, invalid JSON, or a top level that is not an array (the cast
     * throws) all yield an empty list. Entries that are not objects, or whose clipping is not an
     * object, are skipped. An entry without a string id gets a new UUID, so its id changes on each
     * load until it is saved again.
     */
    private fun loadStickers(): List<Sticker> = runCatching {
        (Json.parseToJsonElement(file.readText()) as JsonArray).mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            val clipping = clippingFromJson(obj["clipping"]) ?: return@mapNotNull null
            Sticker(
                id = JsonReader.getString(obj, "id")
                    ?: java.util.UUID.randomUUID().toString().uppercase(),
                clipping = clipping,
                preview = JsonReader.getString(obj, "preview"),
            )
        }
    }.getOrDefault(emptyList())

    private fun saveStickers() {
        file.parentFile?.mkdirs()
        // Writes to a sibling ".part" file first and then renames it over the target. If the
        // rename fails, it copies and deletes the temporary file instead. Write errors are not
        // caught here.
        val tmp = java.io.File(file.parentFile, file.name + ".part")
        tmp.writeText(JsonArray(stickers.map { it.toJson() }).toString())
        if (!tmp.renameTo(file)) {
            tmp.copyTo(file, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * The palettes getter rebuilds the list on every read, so group names follow the current
     * localization.
     */
    companion object {
        /** Emoji palettes, each a localized group name with its emoji. */
        val palettes: List<Pair<String, List<String>>>
            get() = listOf(
                Localizer.localize("Marks") to listOf("⭐️", "❤️", "✅", "❌", "❓", "❗️",
                    "‼️", "💡", "📌", "🔖", "🎯", "🔥", "⚠️", "👀", "💯", "🆗"),
                Localizer.localize("Reading") to listOf("📚", "📖", "📝", "✏️", "🖊️", "🔍",
                    "📎", "🗂️", "🧠", "🎓", "📅", "⏰", "☕️", "🍵", "🕯️", "🌙"),
                Localizer.localize("Feelings") to listOf("😀", "😂", "🥲", "😍", "🤔", "😮",
                    "😢", "😡", "🥳", "😴", "🙏", "👏", "👍", "👎", "💪", "🤝"),
                Localizer.localize("Arrows") to listOf("⬆️", "⬇️", "⬅️", "➡️", "↗️", "↘️",
                    "↙️", "↖️", "↩️", "↪️", "🔄", "🔁"),
            )

        fun clippingToJson(c: BadgeLayout.Clipping): JsonObject = buildJsonObject {
            put("strokes", JsonArray(c.strokes.map { it.toJson() }))
            put("shapes", JsonArray(c.shapes.map { it.toJson() }))
            // Boxes and images are kept as raw JSON objects and written back unchanged.
            put("boxes", JsonArray(c.boxes.map { it }))
            put("images", JsonArray(c.images.map { it }))
            put("pageHeight", kotlinx.serialization.json.JsonPrimitive(c.pageHeight))
        }

        /**
         * A value that is not an object gives null. Missing or non-array lists become empty, and
         * non-object items are dropped. A missing or non-numeric pageHeight falls back to 1414.0.
         */
        fun clippingFromJson(value: JsonElement?): BadgeLayout.Clipping? {
            val obj = value as? JsonObject ?: return null
            fun list(key: String) =
                (obj[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            return BadgeLayout.Clipping(
                strokes = list("strokes").map(InkStroke::fromJson),
                shapes = list("shapes").map(PageShape::fromJson),
                boxes = list("boxes"),
                images = list("images"),
                pageHeight = (obj["pageHeight"] as? kotlinx.serialization.json.JsonPrimitive)
                    ?.doubleOrNull ?: 1414.0,
            )
        }
    }
}
