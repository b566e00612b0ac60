package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.FontFace
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.PaperStyle
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

///
/// A saved sticky style: a `TextBox` reduced to its appearance, with
/// the built-in preset it came from, if any.
///
data class StickyStyleSlot(val preset: StickyPreset?, val style: TextBox) {
    ///
    /// Built-in named style presets.
    ///
    enum class StickyPreset {
        /**
         * The case names are written by toJson and matched exactly by fromName, so renaming one
         * turns saved slots of that preset into custom slots.
         */
        classic,
        idea,
        grid,
        toDo,
        question,
        quiet;

        val label: String
            get() = when (this) {
                classic -> Localizer.localize("Classic", "sticky note style")
                idea -> Localizer.localize("Idea", "sticky note style")
                grid -> Localizer.localize("Grid", "sticky note style")
                toDo -> Localizer.localize("To Do", "sticky note style")
                question -> Localizer.localize("Question", "sticky note style")
                quiet -> Localizer.localize("Quiet", "sticky note style")
            }

        fun buildStyle(): TextBox = when (this) {
            classic -> makeStyle("#FFE680", PaperStyle.plain, FontFace.handwriting)
            idea -> makeStyle("#FFC2D9", PaperStyle.lined, FontFace.marker, hueFraction = 0, textColorHex = "#7A1F3D")
            grid -> makeStyle("#B8E8FF", PaperStyle.grid, FontFace.system, hueFraction = -10, textColorHex = "#0A3D6B")
            // The checklist paragraph is applied after makeStyle's sanitizeStyle, so it is not
            // reset by it.
            toDo -> makeStyle("#C8F2C2", PaperStyle.dotted, FontFace.rounded, hueFraction = 0, textColorHex = "#1E5631").copy(
                paragraphs = listOf(BoxParagraph(list = ListStyle.checklist)),
            )
            // tilted is also set after sanitizing, so it survives into the stored style.
            question -> makeStyle("#FFD1A3", PaperStyle.plain, FontFace.rounded, hueFraction = 10, textColorHex = "#8A3B00").copy(
                // The 2° counter-clockwise tilt sticky cards are drawn with.
                rotation = -Math.PI / 90,
            )
            quiet -> makeStyle("#E3D1FF", PaperStyle.lined, FontFace.serif, hueFraction = -10, textColorHex = "#3D2B66")
        }

        /**
         * The position and size passed to createSticky are overwritten by sanitizeStyle, which
         * resets them to 0, 0 and 0.26 by 0.26.
         */
        private fun makeStyle(
            fillHex: String,
            paper: PaperStyle,
            font: FontFace,
            hueFraction: Int = 0,
            textColorHex: String = "#1C1C1E",
        ): TextBox = sanitizeStyle(TextBox.createSticky(0.5, 0.5, 1.0, fillHex, paper).copy(
            words = NoteStyle(
                highlightColor = NoteColor.gray,
                sizePercent = hueFraction,
                writing = font,
                wordsColor = textColorHex,
            ),
        ))

        companion object {
            // Exact, case-sensitive match. A null or unknown name gives null.
            fun fromName(name: String?): StickyPreset? = entries.firstOrNull { it.name == name }
        }
    }

    /// Label for menus and rows: the preset's name, or "Style N"
    /// (1-based) for a custom slot.
    fun displayName(index: Int): String = preset?.label ?: Localizer.localize("Style %1\$@", index + 1)

    /**
     * The preset key is omitted for custom slots, and fromJson reads its absence back as a null
     * preset.
     */
    fun toJson(): JsonObject = JsonObject(buildMap<String, JsonElement> {
        preset?.let { put("preset", JsonPrimitive(it.name)) }
        put("style", style.toJson())
    })

    companion object {
        /// One slot per built-in preset, in declaration order.
        fun allPresets(): List<StickyStyleSlot> = StickyPreset.entries.map { StickyStyleSlot(it, it.buildStyle()) }

        /// null for malformed entries or styles; an unknown `preset`
        /// name just leaves a custom slot.
        fun fromJson(json: JsonElement): StickyStyleSlot? {
            val obj = json as? JsonObject ?: return null
            // A missing or non-object style, or one TextBox.fromJson rejects, drops the whole
            // slot.
            val style = (obj["style"] as? JsonObject)?.let { TextBox.fromJson(it) } ?: return null
            val preset = StickyPreset.fromName((obj["preset"] as? JsonPrimitive)?.content)
            return StickyStyleSlot(preset, style)
        }

        ///
        /// Appearance-only: clears the per-instance id, position, size,
        /// rotation and text, makes the box a sticky, and keeps only the
        /// formatting of the first paragraph.
        ///
        fun sanitizeStyle(style: TextBox): TextBox = style.copy(
            id = "",
            x = 0.0,
            y = 0.0,
            width = 0.26,
            height = 0.26,
            text = "",
            kind = Positioning.sticky,
            locked = false,
            rotation = 0.0,
            collapsed = false,
            group = null,
            link = null,
            author = null,
            audio = null,
            paragraphs = style.paragraphs.take(1).map {
                // Only alignment, list and level carry over, not the paragraph's content. An empty
                // paragraph list stays empty.
                BoxParagraph(alignment = it.alignment, list = it.list, level = it.level)
            },
        ).trimTrailingParagraphs()
    }
}
