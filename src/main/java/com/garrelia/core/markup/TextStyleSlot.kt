/*
 * Defines saved text styles as an optional named preset paired with a TextBox that holds the
 * actual formatting, and converts them to and from JSON. Each Preset supplies a localized label
 * and a built-in default TextBox, and all() turns every preset into a slot. A slot's display name
 * comes from its preset's label, or from a numbered fallback when there is no preset. fromJson
 * keeps a slot with an unknown or absent preset name, giving it a null preset, but returns null
 * for the whole slot when the style itself cannot be read.
 */
package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.FontFace
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.Scope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One saved text style. */
data class TextStyleSlot(
    val preset: Preset?,
    val style: TextBox,
) {
    /**
     * Constant names are written to JSON by toJson and matched exactly by fromName, so renaming
     * one makes previously saved slots load without a preset.
     */
    enum class Preset {
        title, heading, body, comment, keyPoint, marginNote;

        val label: String
            get() = when (this) {
                title      -> Localizer.localizeInContext("Title", "text style")
                heading    -> Localizer.localizeInContext("Heading", "text style")
                body       -> Localizer.localizeInContext("Body", "text style")
                comment    -> Localizer.localizeInContext("Comment", "text style")
                keyPoint   -> Localizer.localizeInContext("Key Point", "text style")
                marginNote -> Localizer.localizeInContext("Margin Note", "text style")
            }

        val defaultStyle: TextBox
            get() {
                // Builds a blank TextBox at position zero, with size going into width, leading
                // into height, wobble into the NoteStyle sizePercent, family into writing and
                // scope into font; each preset then adjusts the result with copy.
                fun make(
                    size: Double,
                    leading: Double,
                    wobble: Int,
                    color: String,
                    family: FontFace = FontFace.system,
                    scope: Scope = Scope.Writing,
                ): TextBox = TextBox(
                    text = "",
                    x = 0.0, y = 0.0, width = size, height = leading,
                    shape = BoxShape.none,
                    line = LineStyle.solid, lineWidth = 0.0,
                    fillColor = null, words = NoteStyle(
                        highlightColor = NoteColor.gray,
                        writing = family,
                        sizePercent = wobble,
                        font = scope,
                        wordsColor = color,
                    ),
                    alignment = TextAlignment.leading,
                    verticalAlignment = VerticalAlignment.top,
                    autoWidth = false,
                )
                return when (this) {
                    title -> make(0.6, 0.06, 70, "#1C1C1E").copy(
                        bold = true,
                    )
                    heading -> make(0.5, 0.05, 30, "#0A5BD8").copy(
                        bold = true,
                    )
                    body -> make(0.4, 0.07, 0, "#1C1C1E", scope = Scope.Book)
                    // Besides its text colour, comment gets a filled, outlined rectangle box whose
                    // line colour repeats the text colour.
                    comment -> make(0.36, 0.08, -10, "#D62C1F").copy(
                        fillColor = "#FFFFFF",
                        fillOpacity = 0.9,
                        shape = BoxShape.rectangle,
                        lineWidth = 1.0,
                        lineColor = "#D62C1F",
                    )
                    keyPoint -> make(0.36, 0.08, 0, "#1C1C1E").copy(
                        fillColor = "#FFE680",
                        fillOpacity = 0.95,
                        shape = BoxShape.rounded,
                    )
                    marginNote -> make(0.3, 0.07, 10, "#0A5BD8", FontFace.handwriting)
                }
            }

        companion object {
            /**
             * Exact, case-sensitive match on the constant name, so null or unknown names give
             * null.
             */
            fun fromName(name: String?): Preset? = entries.firstOrNull { it.name == name }
        }
    }

    /**
     * index is zero-based and is passed as index + 1, so the first slot without a preset is
     * numbered 1.
     */
    fun getDisplayName(index: Int): String =
        preset?.label ?: Localizer.localize("Style %1\$@", index + 1)

    fun toJson(): JsonObject = JsonObject(buildMap {
        // The preset key is left out for slots without a preset, and fromJson reads it back as a
        // null preset.
        if (preset != null) put("preset", JsonPrimitive(preset.name))
        put("style", style.toJson())
    })

    companion object {
        /** Returns [style] with its content, position and several per-box fields cleared. */
        fun resetStyle(style: TextBox): TextBox = style.copy(
            text = "",
            x = 0.0, y = 0.0,
            id = "",
            kind = Positioning.text,
            link = null,
            group = null,
            author = null,
        )

        // One slot per preset, in declaration order, each with its default style.
        fun all(): List<TextStyleSlot> =
            Preset.entries.map { TextStyleSlot(preset = it, style = it.defaultStyle) }

        fun fromJson(element: JsonElement?): TextStyleSlot? {
            val obj = element as? JsonObject ?: return null
            val styleEl = obj["style"] as? JsonObject ?: return null
            val style = TextBox.fromJson(styleEl) ?: return null
            val presetName = (obj["preset"] as? JsonPrimitive)?.content
            return TextStyleSlot(preset = Preset.fromName(presetName), style = style)
        }
    }
}
