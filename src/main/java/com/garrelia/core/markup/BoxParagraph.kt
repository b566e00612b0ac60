/*
 * Holds one paragraph's alignment, list style, indent level and checked flag as an immutable
 * value. Each change returns a new instance through copy or applying. Equality compares the four
 * fields, which lets isDefault test against the shared all-defaults instance. toJson writes only
 * non-default fields, and fromJson falls back to a default for any key that is missing or has the
 * wrong JSON type.
 */
package com.garrelia.core.markup

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** Per-paragraph formatting for a layer. */
public class BoxParagraph(
    public val alignment: TextAlignment? = null,
    public val list: ListStyle? = null,
    level: Int = 0, // indent steps, 0...5
    public val checked: Boolean = false, // meaningful only with ListStyle.checklist
) {
    /**
     * Clamped here, so copy, applying and fromJson all get the same 0 to 5 range: 7 becomes 5 and
     * -2 becomes 0.
     */
    public val level: Int = level.coerceIn(0, 5)

    public val isDefault: Boolean get() = this == default

    override fun equals(other: Any?): Boolean =
        other is BoxParagraph && other.alignment == alignment && other.list == list &&
            other.level == level && other.checked == checked

    override fun hashCode(): Int = listOf(alignment, list, level, checked).hashCode()

    override fun toString(): String =
        "BoxParagraph(alignment=$alignment, list=$list, level=$level, checked=$checked)"

    public fun copy(
        alignment: TextAlignment? = this.alignment,
        list: ListStyle? = this.list,
        level: Int = this.level,
        checked: Boolean = this.checked,
    ): BoxParagraph = BoxParagraph(alignment, list, level, checked)

    /**
     * A List change keeps checked only when the new list is a checklist. A Check change takes
     * effect only when the paragraph is already a checklist. An Indent from level 4 by 3 gives 7,
     * which is clamped to 5.
     */
    public fun applying(change: ParagraphChange): BoxParagraph = when (change) {
        is ParagraphChange.Align -> copy(alignment = change.alignment)
        is ParagraphChange.List ->
            copy(list = change.list, checked = if (change.list == ListStyle.checklist) checked else false)
        is ParagraphChange.Indent -> copy(level = (level + change.steps).coerceIn(0, 5))
        is ParagraphChange.Check -> copy(checked = change.on && list == ListStyle.checklist)
    }

    public fun toJson(): JsonObject = JsonObject(buildMap<String, JsonElement> {
        alignment?.let { put("alignment", JsonPrimitive(it.name)) }
        list?.let { put("list", JsonPrimitive(it.name)) }
        // The default paragraph serialises to an empty object.
        if (level != 0) put("level", JsonPrimitive(level))
        if (checked) put("checked", JsonPrimitive(true))
    })

    public companion object {
        public val default: BoxParagraph = BoxParagraph()

        public fun fromJson(element: JsonElement): BoxParagraph {
            // Any element that is not an object yields the shared default.
            val obj = element as? JsonObject ?: return default
            // A level or checked stored as a JSON string, such as "3", is ignored and falls back
            // to 0 or false.
            return BoxParagraph(
                alignment = TextAlignment.fromName(obj.string("alignment")),
                list = ListStyle.fromName(obj.string("list")),
                level = (obj["level"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: 0,
                checked = (obj["checked"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false,
            )
        }

        // Returns content only for JSON strings, so a number or boolean under the key gives null.
        private fun JsonObject.string(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
