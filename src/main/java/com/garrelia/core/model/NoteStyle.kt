/*
 * Holds one note's visual style and turns it into CSS values, colours and JSON. The constructor
 * normalizes both colour strings to hex, or to null when they do not parse, and clamps every
 * numeric setting to a fixed range, so every instance is already in range. The CSS getters build
 * on inkColor, which is either the custom colour or the preset's colour. props() feeds equality,
 * hashing and, through DEFAULT, toJsonOrNull. toJson, KEYS and fromJson share one key set, and
 * mergeJson relies on it when writing back.
 */
package com.garrelia.core.model

import com.garrelia.core.epub.CssBuilder
import com.garrelia.core.localization.Localizer
import kotlin.math.abs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/** 笔记样式。三根独立阀门：[mark] 只管划线视觉、[shape] 只管批注形状、[paper] 只管纸面底纸。 */
class NoteStyle(
    val highlightColor: NoteColor = NoteColor.yellow,
    customColor: String? = null,
    val mark: MarkStyle = MarkStyle.highlight,
    val shape: NoteDisplayStyle = NoteDisplayStyle.none,
    val paper: PaperStyle = PaperStyle.plain,
    val writing: FontFace = FontFace.system,
    sizePercent: Int? = null,
    val font: Scope = Scope.Writing,
    wordsColor: String? = null,
    weight: Double? = null,
    opacity: Double? = null,
    boldness: Double? = null,
    letterSpacing: Double? = null,
    wordSpacing: Double? = null,
    val placement: NotePlacement? = null,
) {
    // 构造时收口边界：颜色规范化为十六进制，数值夹取到合法区间。
    val customColor: String? = customColor?.let { RgbColor.parseHex(it)?.toHex() }
    /**
     * Out-of-range input is clamped, not rejected: 500 becomes 300 and -250 becomes -100.
     */
    val sizePercent: Int? = sizePercent?.coerceIn(-100, 300)
    val wordsColor: String? = wordsColor?.let { RgbColor.parseHex(it)?.toHex() }
    val weight: Double? = weight?.coerceIn(0.5, 3.0)
    val opacity: Double? = opacity?.coerceIn(0.1, 0.9)
    val boldness: Double? = boldness?.coerceIn(-1.0, 1.0)
    val letterSpacing: Double? = letterSpacing?.coerceIn(0.0, 0.3)
    val wordSpacing: Double? = wordSpacing?.coerceIn(0.0, 1.0)

    /**
     * Builds the result through the constructor, so new arguments get the same clamping and colour
     * parsing as a fresh instance.
     */
    fun copy(
        highlightColor: NoteColor = this.highlightColor,
        customColor: String? = this.customColor,
        mark: MarkStyle = this.mark,
        shape: NoteDisplayStyle = this.shape,
        paper: PaperStyle = this.paper,
        writing: FontFace = this.writing,
        sizePercent: Int? = this.sizePercent,
        font: Scope = this.font,
        wordsColor: String? = this.wordsColor,
        weight: Double? = this.weight,
        opacity: Double? = this.opacity,
        boldness: Double? = this.boldness,
        letterSpacing: Double? = this.letterSpacing,
        wordSpacing: Double? = this.wordSpacing,
        placement: NotePlacement? = this.placement,
    ): NoteStyle = NoteStyle(
        highlightColor, customColor, mark, shape, paper, writing, sizePercent, font, wordsColor,
        weight, opacity, boldness, letterSpacing, wordSpacing, placement,
    )

    /**
     * A missing weight reads as 1.0 without being stored, so toJson still omits it.
     */
    val weightOrDefault: Double get() = weight ?: 1.0
    /**
     * The note's own placement wins, and the book's placement is used only when none is set.
     */
    fun placementOrDefault(book: NotePlacement): NotePlacement = placement ?: book

    /**
     * A null sizePercent counts as -15, giving 0.85. With -100 the scale would be 0, so the 0.1
     * floor applies, and 300 gives 4.0.
     */
    val sizeScale: Double get() = maxOf(1.0 + (sizePercent ?: -15) / 100.0, 0.1)

    /**
     * Own puts the sanitized, quoted name first and the writing face's stack after it as fallback.
     * Book yields an empty string.
     */
    fun fontCss(): String = when (val f = font) {
        Scope.Writing -> writing.cssStack()
        Scope.Book -> ""
        is Scope.Family -> f.family.cssFamily.orEmpty()
        is Scope.Own -> "'${CssBuilder.sanitizeCssValue(f.name)}', ${writing.cssStack()}"
    }

    /**
     * Re-parses the stored hex on each read, and a preset with no custom colour supplies its own
     * rgb.
     */
    val inkColor: RgbColor
        get() = customColor?.let(RgbColor::parseHex) ?: highlightColor.rgb

    /**
     * Priority is an explicit opacity first, then the preset's fillCss when no custom colour is
     * set and fillCss is non-null, and otherwise the ink colour at alpha 0.42.
     */
    fun opacityCss(): String {
        opacity?.let { return inkColor.toCss(it) }
        if (customColor == null) highlightColor.fillCss?.let { return it }
        return inkColor.toCss(0.42)
    }

    /**
     * Follows the same order as opacityCss but reports a number, taking the preset's getAlpha()
     * instead of fillCss.
     */
    val opacityOrDefault: Double
        get() = opacity ?: (if (customColor == null) highlightColor.getAlpha() else 0.42)

    /**
     * An unset colour yields an empty string rather than a CSS value.
     */
    fun wordsColorCss(): String = wordsColor?.let(RgbColor::parseHex)?.toCss(1.0) ?: ""

    /**
     * Values within 0.01 of zero give null. Otherwise it maps to a weight around 400: 0.5 gives
     * 550, 1.0 gives 700 and -1.0 gives 100.
     */
    val boldnessWeight: Int?
        get() {
            val b = boldness ?: return null
            if (abs(b) < 0.01) return null
            return roundHalfUp(400 + 300 * b).toInt()
        }

    /**
     * Unlike boldnessWeight, every negative value, and any value below 0.01, gives "0" here. For
     * example, 0.4 times 0.025 is 0.01, which gives "0.01em".
     */
    fun boldnessCss(): String {
        val b = boldness ?: return "0"
        if (b < 0.01) return "0"
        return "${formatEm(b * 0.025)}"
    }

    /**
     * Null or zero spacing yields "normal", and 0.05 yields "0.05em".
     */
    fun letterSpacingCss(): String = letterSpacing?.takeIf { it > 0 }?.let(::formatEm) ?: "normal"
    fun wordSpacingCss(): String = wordSpacing?.takeIf { it > 0 }?.let(::formatEm) ?: "normal"

    /**
     * The border takes shade(0.25) of the ink colour at full opacity, so it follows custom colours
     * too.
     */
    val borderColor: RgbColor get() = inkColor.shade(0.25)
    fun borderColorCss(): String = borderColor.toCss(1.0)

    /**
     * Kraft, parchment and legal start from a fixed paper colour tinted with a small share of ink.
     * Every other paper mixes the ink with RgbColor.DEFAULT at 0.72.
     */
    val backgroundColor: RgbColor
        get() = when (paper) {
            PaperStyle.kraft -> RgbColor(214, 190, 150).mix(inkColor, 0.12)
            PaperStyle.parchment -> RgbColor(244, 232, 204).mix(inkColor, 0.10)
            PaperStyle.legal -> RgbColor(255, 247, 188).mix(inkColor, 0.08)
            else -> inkColor.mix(RgbColor.DEFAULT, 0.72)
        }

    /**
     * Only the clear paper skips the background colour; all other papers use it at alpha 0.86.
     */
    fun backgroundCss(): String = if (paper == PaperStyle.clear) "transparent" else backgroundColor.toCss(0.86)

    /**
     * Clearing customColor makes inkColor and the opacity defaults fall back to the chosen preset.
     */
    fun withHighlightColor(color: NoteColor): NoteStyle = copy(highlightColor = color, customColor = null)

    /**
     * A string that does not parse returns this same instance unchanged. A valid one also moves
     * highlightColor to the nearest preset.
     */
    fun withCustomColor(s: String): NoteStyle {
        val c = RgbColor.parseHex(s) ?: return this
        return copy(highlightColor = NoteColor.nearest(c), customColor = c.toHex())
    }

    /**
     * Null fields are left out, and font is left out when it is Writing. Color, mark, shape, paper
     * and writing are written every time. Mark is stored by its key, while the other enums use
     * their names.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("color", highlightColor.name)
        customColor?.let { put("customColor", it) }
        put("mark", mark.key)
        put("shape", shape.name)
        put("paper", paper.name)
        put("writing", writing.name)
        sizePercent?.let { put("sizePercent", it) }
        if (font != Scope.Writing) put("font", font.toKey())
        wordsColor?.let { put("wordsColor", it) }
        weight?.let { put("weight", it) }
        opacity?.let { put("opacity", it) }
        boldness?.let { put("boldness", it) }
        letterSpacing?.let { put("letterSpacing", it) }
        wordSpacing?.let { put("wordSpacing", it) }
        placement?.let { put("placement", it.name) }
    }

    /** 合并落地：保留调用方额外键（写回不丢无关数据），本模型管辖的键整体接管。 */
    fun mergeJson(other: JsonObject?): JsonObject {
        val own = toJson()
        val other = other ?: return own
        // Owned keys are dropped from the incoming object even when this style no longer writes
        // them. For example, {"opacity":0.5,"tag":1} merged with a style with no opacity yields
        // tag plus the own keys, with no opacity.
        val residual = other.filterKeys { it !in KEYS }
        // Because residual contains no owned keys, own's entries never collide with it. With no
        // residual keys, own is returned as is.
        return if (residual.isEmpty()) own else JsonObject(residual + own)
    }

    /**
     * A style equal to NoteStyle() is stored as null instead of an object.
     */
    fun toJsonOrNull(): JsonObject? = if (this == DEFAULT) null else toJson()

    // 参与相等判断与哈希的全部字段
    private fun props(): List<Any?> = listOf(
        highlightColor, customColor, mark, shape, paper, writing, sizePercent, font, wordsColor,
        weight, opacity, boldness, letterSpacing, wordSpacing, placement,
    )

    /**
     * Compares the stored, already clamped values, so inputs that clamp to the same value produce
     * equal styles.
     */
    override fun equals(other: Any?): Boolean = other is NoteStyle && other.props() == props()

    override fun hashCode(): Int = props().hashCode()

    /**
     * Shows the JSON form, so null settings do not appear.
     */
    override fun toString(): String = "NoteStyle(${toJson()})"

    /** 内置设计方案。 */
    data class Design(val id: String, val name: String, val style: NoteStyle)

    /**
     * DEFAULT, KEYS and fromJson work together with toJsonOrNull and mergeJson on the instance.
     */
    companion object {
        val DEFAULT = NoteStyle()

        /**
         * Must list exactly the keys toJson can write. A key missing here would survive mergeJson
         * as residual data next to or over the new value.
         */
        val KEYS: Set<String> = setOf(
            "color", "customColor", "mark", "shape", "paper", "writing", "sizePercent",
            "font", "wordsColor", "weight", "opacity", "boldness", "letterSpacing",
            "wordSpacing", "placement",
        )

        /**
         * Builds a new list on each call, and names are localized at that moment. The first design
         * equals DEFAULT.
         */
        fun getDesigns(): List<Design> = listOf(
            Design("classic", Localizer.localize("Classic Highlight"), NoteStyle()),
            Design("marker", Localizer.localize("Highlighter Pen"), NoteStyle(highlightColor = NoteColor.yellow, mark = MarkStyle.marker)),
            Design("pencil", Localizer.localize("Pencil Underline"), NoteStyle(highlightColor = NoteColor.gray, mark = MarkStyle.underline, shape = NoteDisplayStyle.tip)),
            Design("speech", Localizer.localize("Speech Bubble"), NoteStyle(highlightColor = NoteColor.blue, mark = MarkStyle.highlight, shape = NoteDisplayStyle.bubble, writing = FontFace.rounded)),
            Design("sticky", Localizer.localize("Sticky Note"), NoteStyle(highlightColor = NoteColor.yellow, mark = MarkStyle.marker, shape = NoteDisplayStyle.sticky, paper = PaperStyle.lined, writing = FontFace.handwriting)),
            Design("study", Localizer.localize("Study Card"), NoteStyle(highlightColor = NoteColor.teal, mark = MarkStyle.box, shape = NoteDisplayStyle.callout, paper = PaperStyle.grid, writing = FontFace.serif)),
            Design("margin", Localizer.localize("Red Pen"), NoteStyle(highlightColor = NoteColor.red, mark = MarkStyle.wavy, shape = NoteDisplayStyle.tip, writing = FontFace.marker)),
            Design("draft", Localizer.localize("Typewriter Draft"), NoteStyle(highlightColor = NoteColor.gray, mark = MarkStyle.strike, shape = NoteDisplayStyle.callout, paper = PaperStyle.dotted, writing = FontFace.typewriter)),
            Design("gloss", Localizer.localize("Inline Gloss"), NoteStyle(highlightColor = NoteColor.red, mark = MarkStyle.noMark, shape = NoteDisplayStyle.inline, paper = PaperStyle.clear, sizePercent = -25, font = Scope.Book)),
            Design("quiet", Localizer.localize("Quiet Note"), NoteStyle(highlightColor = NoteColor.blue, mark = MarkStyle.dottedUnderline, shape = NoteDisplayStyle.plain, paper = PaperStyle.clear, sizePercent = -20, font = Scope.Book)),
            Design("dots", Localizer.localize("Emphasis Dots"), NoteStyle(highlightColor = NoteColor.orange, mark = MarkStyle.emphasisDots, shape = NoteDisplayStyle.label, sizePercent = -20, font = Scope.Book)),
            Design("parchment", Localizer.localize("Parchment Card"), NoteStyle(highlightColor = NoteColor.brown, mark = MarkStyle.underline, shape = NoteDisplayStyle.quote, paper = PaperStyle.parchment, writing = FontFace.serif)),
        )

        /**
         * Rounds to three decimals and drops the fraction when the result is whole: 0.3 gives
         * "0.3em" and 1.0 gives "1em".
         */
        private fun formatEm(value: Double): String {
            val rounded = roundHalfUp(value * 1000) / 1000
            val text = if (rounded == roundHalfUp(rounded)) "${rounded.toLong()}" else "$rounded"
            return "${text}em"
        }

        /** 解码：任一键类型不对或取值未知时整体返回 null，不向外抛错。 */
        fun fromJson(element: JsonElement?): NoteStyle? {
            // Any element that is not a JSON object, including null, decodes to null.
            val obj = element as? JsonObject ?: return null
            // Returns null for a missing key or an explicit JSON null. A number, boolean, array or
            // object throws, and the catch below turns that into a null result.
            fun s(key: String): String? {
                val v = obj[key] ?: return null
                if (v is JsonNull) return null
                val p = v as? JsonPrimitive ?: throw IllegalArgumentException(key)
                if (!p.isString) throw IllegalArgumentException(key)
                return p.content
            }

            // Accepts JSON numbers only. A quoted "0.5" or true is treated as a type mismatch.
            fun d(key: String): Double? {
                val v = obj[key] ?: return null
                if (v is JsonNull) return null
                val p = v as? JsonPrimitive ?: throw IllegalArgumentException(key)
                // String 或 Boolean 视为类型错位
                if (p.isString || p.booleanOrNull != null) throw IllegalArgumentException(key)
                // The throw covers primitives that are neither strings nor booleans but still do
                // not read as a double.
                return p.doubleOrNull ?: throw IllegalArgumentException(key)
            }
            // An unknown enum name makes the whole call return null through a non-local return
            // from the let lambda. Colour strings are not checked here, and a bad hex just becomes
            // null in the constructor. Numbers outside a range are clamped rather than rejected.
            // sizePercent arrives as a double and is rounded to an Int.
            return try {
                NoteStyle(
                    highlightColor = s("color")?.let { v -> NoteColor.entries.firstOrNull { it.name == v } ?: return null }
                        ?: NoteColor.yellow,
                    customColor = s("customColor"),
                    mark = s("mark")?.let { v -> MarkStyle.fromKey(v) ?: return null } ?: MarkStyle.highlight,
                    shape = s("shape")?.let { v -> NoteDisplayStyle.fromName(v) ?: return null } ?: NoteDisplayStyle.none,
                    paper = s("paper")?.let { v -> PaperStyle.fromName(v) ?: return null } ?: PaperStyle.plain,
                    writing = s("writing")?.let { v -> FontFace.fromName(v) ?: return null } ?: FontFace.system,
                    sizePercent = d("sizePercent")?.let { roundHalfUp(it).toInt() },
                    font = s("font")?.let(Scope::parse) ?: Scope.Writing,
                    wordsColor = s("wordsColor"),
                    weight = d("weight"),
                    opacity = d("opacity"),
                    boldness = d("boldness"),
                    letterSpacing = d("letterSpacing"),
                    wordSpacing = d("wordSpacing"),
                    placement = s("placement")?.let { v -> NotePlacement.entries.firstOrNull { it.name == v } ?: return null },
                )
            } catch (_: IllegalArgumentException) {
                // Any IllegalArgumentException raised while decoding ends up here, so callers get
                // null instead of an exception.
                null
            }
        }
    }
}
