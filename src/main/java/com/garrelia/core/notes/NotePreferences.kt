package com.garrelia.core.notes

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.RgbColor
import com.garrelia.core.model.MarkAuthor
import com.garrelia.core.model.NotePlacement
import com.garrelia.core.model.NoteStyle
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Note presentation preferences: the default note style, color slots, saved
 * favorite styles, the author name and how existing marks are placed and sorted.
 */
@Serializable
data class NotePreferences(
    private val noteStyleJSON: JsonObject? = null,
    val colorSlots: List<String> = emptyList(),
    val favorites: List<SavedNoteStyle> = emptyList(),
    val authorName: String = "",
    val showsAuthors: Boolean = true,
    private val placementName: String = "auto",
    private val sortName: String = "position",
) {
    /**
     * Decoded from the stored JSON on every read; when fromJson yields null, NoteStyle.DEFAULT is
     * used instead.
     */
    val noteStyle: NoteStyle
        get() = NoteStyle.fromJson(noteStyleJSON) ?: NoteStyle.DEFAULT

    /**
     * Placement and sort order are stored as names and decoded on each read, and the with-methods
     * below store enum names, so values set through them round-trip.
     */
    val placement: NotePlacement
        get() = NotePlacement.fromName(placementName)

    val sortOrder: NoteSortOrder
        get() = NoteSortOrder.fromName(sortName)

    fun withNoteStyle(style: NoteStyle): NotePreferences =
        copy(noteStyleJSON = style.toJson())

    fun withPlacement(placement: NotePlacement): NotePreferences =
        copy(placementName = placement.name)

    fun withSortOrder(order: NoteSortOrder): NotePreferences =
        copy(sortName = order.name)

    /**
     * Hex input is parsed and re-encoded so different spellings of one color compare equal. It
     * returns false for unparseable input, a color already present, or a full list: with 11 slots
     * it can add, with 12 it cannot.
     */
    fun canAddColorSlot(hex: String): Boolean {
        val normalized = RgbColor.parseHex(hex)?.toHex() ?: return false
        return normalized !in colorSlots && colorSlots.size < 12
    }

    fun withColorSlot(hex: String): NotePreferences {
        if (!canAddColorSlot(hex)) return this
        // The non-null assertion holds because canAddColorSlot just parsed the same hex
        // successfully.
        val normalized = RgbColor.parseHex(hex)!!.toHex()
        return copy(colorSlots = colorSlots + normalized)
    }

    fun withoutColorSlot(hex: String): NotePreferences =
        copy(colorSlots = colorSlots.filterNot { it == RgbColor.parseHex(hex)?.toHex() })

    fun isUnsavedStyle(style: NoteStyle): Boolean =
        favorites.none { it.parseStyle() == style } &&
            NoteStyle.getDesigns().none { it.style == style }

    /**
     * A style equal to an existing favorite leaves the preferences unchanged. A blank name falls
     * back to a localized numbered name: with 2 favorites, 3 is passed.
     */
    fun addFavorite(style: NoteStyle, requestedName: String): NotePreferences {
        if (favorites.any { it.parseStyle() == style }) {
            return this
        }
        val name = requestedName.trim().ifEmpty {
            Localizer.localize("My Design %1\$@", favorites.size + 1)
        }
        return copy(favorites = favorites + SavedNoteStyle(name, style))
    }

    fun removeFavorite(styleId: String): NotePreferences =
        copy(favorites = favorites.filterNot { it.id == styleId })

    /**
     * Passes the stored author name whether or not showsAuthors is set.
     */
    fun authorTemplate(selectedText: String?, location: String?): MarkAuthor? =
        MarkAuthor.create(authorName, selectedText, location)
}
