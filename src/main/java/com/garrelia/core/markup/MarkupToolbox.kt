package com.garrelia.core.markup

import com.garrelia.core.markup.BadgeLayout.FilterCategory
import com.garrelia.core.model.MarkStyle
import com.garrelia.core.model.NoteColor
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.PaperStyle
import com.garrelia.core.model.Scope
import com.garrelia.core.model.roundHalfUp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * The complete markup tool state.
 *
 * Persisted as JSON ([toJsonString]/[fromJson]).
 *
 * [others] captures JSON keys this version doesn't model — it is re-emitted verbatim so an
 * older build never silently drops a newer build's settings.
 */
data class MarkupToolbox(
    // ── Tool state ───────────────────────────────────────────────────────
    val tool: Tool = Tool.pen,
    val previousTool: Tool = Tool.pen,

    // ── Pen ──────────────────────────────────────────────────────────────
    val penStyle: PenType = PenType.fountainPen,
    val penSharpness: Double = 0.5,
    val penFlatness: Double = 0.35,
    val penSensitivity: Double = 0.5,
    /** Tilt/twist-to-width mapping — only used by the fountain pen. */
    val penFollowsRoll: Boolean = true,
    val penNibAngle: Double = 0.25 * PI,
    val penPattern: LineStyle = LineStyle.solid,
    val pen: ToolPalette = ToolPalette(
        colors = listOf("#1C1C1E", "#0A5BD8", "#D62C1F"),
        widths = listOf(1.6, 2.6, 4.2),
    ),

    // ── Pencil ───────────────────────────────────────────────────────────
    val pencilSensitivity: Double = 0.5,
    val pencilPattern: LineStyle = LineStyle.solid,
    val pencil: ToolPalette = ToolPalette(
        colors = listOf("#3A3A3C", "#7A5230", "#1F6F8B"),
        widths = listOf(1.6, 2.8, 5.0),
    ),

    // ── Highlighter ──────────────────────────────────────────────────────
    val highlighterStraight: Boolean = false,
    val highlighterOpacity: Double = 0.35,
    val highlighterSensitivity: Double = 0.0,
    val highlighterPattern: LineStyle = LineStyle.solid,
    val highlighterSnapsToText: Boolean = true,
    val highlighterMark: MarkStyle = MarkStyle.highlight,
    val highlighter: ToolPalette = ToolPalette(
        colors = listOf("#FFE234", "#7CF07A", "#FF8FC8"),
        widths = listOf(11.0, 17.0, 26.0),
    ),

    // ── Tape ─────────────────────────────────────────────────────────────
    val tapeStraight: Boolean = true,
    val tape: ToolPalette = ToolPalette(
        colors = listOf("#FFB5C8", "pattern:stripes:#8FD3FE", "pattern:dots:#FFD966"),
        widths = listOf(16.0, 26.0, 40.0),
    ),

    // ── Global options ───────────────────────────────────────────────────
    val stabilization: Double = 0.25,
    val drawAndHold: Boolean = true,
    val scribbleToErase: Boolean = true,
    val circleToLasso: Boolean = true,
    val fingerDraws: Boolean = false,

    // ── Eraser ───────────────────────────────────────────────────────────
    val eraserMode: StrokeMode = StrokeMode.standard,
    val eraserSizes: List<Double> = listOf(5.0, 12.0, 28.0),
    val eraserSize: Int = 1,
    val eraserKinds: Set<BrushType> = BrushType.entries.toSet(),
    val eraserShapes: Boolean = true,
    val eraserAutoDeselect: Boolean = false,

    // ── Shapes ───────────────────────────────────────────────────────────
    val shapePreset: ShapePreset = ShapePreset.auto,
    val shape: ToolPalette = ToolPalette(
        colors = listOf("#1C1C1E", "#0A5BD8", "#D62C1F"),
        widths = listOf(1.6, 3.0, 5.0),
    ),
    val shapePattern: LineStyle = LineStyle.solid,
    val shapeFill: String? = null,
    val shapeRounded: Boolean = true,

    // ── Sticky ───────────────────────────────────────────────────────────
    val sticky: ToolPalette = ToolPalette(
        colors = listOf("#FFE680", "#FFC2D9", "#B8E8FF", "#C8F2C2", "#FFD1A3", "#E3D1FF"),
        widths = listOf(0.20, 0.26, 0.34),
    ),
    val stickyPaper: String = "plain",

    // ── Text styles (the .text slot-strip) ───────────────────────────────
    val textStyle: TextBox = defaultTextStyle,
    val textStyles: List<TextStyleSlot> = TextStyleSlot.all(),
    /** Sticky-note default-style strip (a writable bank). */
    val stickyStyles: List<StickyStyleSlot> = StickyStyleSlot.allPresets(),
    /** The sticky-note style picked from the bank, or null until one is picked. */
    val stickyStyle: TextBox? = null,

    // ── Lasso ────────────────────────────────────────────────────────────
    val lassoRectangular: Boolean = false,
    val lassoIncludes: Set<FilterCategory> = FilterCategory.entries.toSet(),

    // ── Laser ────────────────────────────────────────────────────────────
    val laserTrail: Boolean = true,
    val laserColor: String = "#FF3B30",
    val laserSize: Double = 1.0,

    // ── Favourites ───────────────────────────────────────────────────────
    val favourites: List<MarkupFavourite> = emptyList(),

    // ── Extensibility ────────────────────────────────────────────────────
    /** JSON keys this version doesn't model, re-emitted verbatim. */
    val others: JsonObject = JsonObject(emptyMap()),
) {
    /** The palette a given tool is bound to, or null for palette-less tools. */
    fun palette(t: Tool): ToolPalette? = when (t) {
        Tool.pen -> pen
        Tool.pencil -> pencil
        Tool.highlighter -> highlighter
        Tool.tape -> tape
        Tool.shape -> shape
        Tool.sticky -> sticky
        else -> null
    }

    /** Copy with one palette slot replaced. No-op for palette-less tools. */
    fun withPalette(palette: ToolPalette, t: Tool): MarkupToolbox = when (t) {
        Tool.pen -> copy(pen = palette)
        Tool.pencil -> copy(pencil = palette)
        Tool.highlighter -> copy(highlighter = palette)
        Tool.tape -> copy(tape = palette)
        Tool.shape -> copy(shape = palette)
        Tool.sticky -> copy(sticky = palette)
        else -> this
    }

    /** The eraser's width. */
    val eraserWidth: Double
        get() = eraserSizes.getOrNull(eraserSize) ?: 12.0

    /** The highlighter settings derived from this toolbox. */
    fun toHighlighterSettings(): HighlighterSettings = HighlighterSettings(
        markName = highlighterMark.key,
        snapsToText = highlighterSnapsToText,
        opacity = highlighterOpacity,
    )

    /** Select [t], remembering the previous tool so the eraser can toggle back. */
    fun withTool(t: Tool): MarkupToolbox =
        if (t == Tool.eraser && tool != Tool.eraser) copy(tool = t, previousTool = tool)
        else copy(tool = t)

    /** Toggle the eraser, falling back to the pen. */
    fun toggleEraser(): MarkupToolbox =
        if (tool == Tool.eraser) copy(tool = if (previousTool == Tool.eraser) Tool.pen else previousTool)
        else withTool(Tool.eraser)

    // ── Strokes & shapes ─────────────────────────────────────────────────

    /**
     * An empty stroke carrying the active tool's settings, or null when the active tool
     * doesn't draw strokes.
     */
    fun strokeTemplate(): InkStroke? = when (tool) {
        // A ball pen stores zero sharpness and sensitivity whatever the sliders say. Flatness, nib
        // angle and roll are kept only for the fountain pen. Defaults are stored as null (default
        // nib angle, roll off, solid pattern), and applyFavourite maps each null back to that
        // default.
        Tool.pen -> InkStroke(
            tool = penStyle,
            color = pen.selectedColor,
            width = pen.selectedWidth,
            points = emptyList(),
            sharpness = if (penStyle == PenType.ballPen) 0.0 else penSharpness,
            flatness = if (penStyle == PenType.fountainPen) penFlatness else null,
            sensitivity = if (penStyle == PenType.ballPen) 0.0 else penSensitivity,
            // Only a nib angle that differs from the default is stored.
            nibAngle = if (penStyle == PenType.fountainPen && abs(penNibAngle - 0.25 * PI) > 1e-6) penNibAngle else null,
            followsRoll = if (penStyle == PenType.fountainPen && penFollowsRoll) true else null,
            pattern = if (penPattern == LineStyle.solid) null else penPattern,
        )
        Tool.pencil -> InkStroke(
            tool = PenType.pencil,
            color = pencil.selectedColor,
            width = pencil.selectedWidth,
            points = emptyList(),
            sensitivity = pencilSensitivity,
            pattern = if (pencilPattern == LineStyle.solid) null else pencilPattern,
        )
        // Opacity is clamped to 0.01..1.0 before scaling, so the alpha is never "00". With the
        // default 0.35: 0.35 × 255 = 89.25, rounded to 89, written "59", giving "#FFE23459" for
        // the first swatch. At the low end 0.01 × 255 = 2.55 rounds to 3, written "03".
        Tool.highlighter -> {
            // The opacity is appended to the colour as a two-digit hex alpha.
            val alpha = "%02X".format(roundHalfUp(min(max(highlighterOpacity, 0.01), 1.0) * 255).toInt())
            // take(7) keeps only "#RRGGBB", so an eight-digit palette entry has its own alpha
            // replaced rather than followed by a second pair.
            InkStroke(
                tool = PenType.highlighter,
                color = highlighter.selectedColor.take(7) + alpha,
                width = highlighter.selectedWidth,
                points = emptyList(),
                sensitivity = if (highlighterSensitivity > 0.0) highlighterSensitivity else null,
                pattern = if (highlighterPattern == LineStyle.solid) null else highlighterPattern,
            )
        }
        Tool.tape -> {
            val entry = tape.selectedColor
            val base = InkStroke(
                tool = PenType.tape,
                color = "#FFB5C8",
                width = tape.selectedWidth,
                points = emptyList(),
            )
            // A "pattern:<kind>:<colour>" entry splits on ':' into kind and colour, so
            // "pattern:stripes:#8FD3FE" gives "stripes" and "#8FD3FE". Missing parts fall back to
            // those two values. An "image:" entry keeps its whole string, prefix included, as the
            // pattern over white. Every branch replaces the base colour.
            if (entry.startsWith("pattern:")) {
                // "pattern:<kind>:<colour>"
                val parts = entry.split(":")
                val kind = parts.getOrNull(1) ?: "stripes"
                val colour = parts.getOrNull(2) ?: "#8FD3FE"
                base.copy(color = colour, tapePattern = kind)
            } else if (entry.startsWith("image:")) {
                base.copy(color = "#FFFFFF", tapePattern = entry)
            } else {
                base.copy(color = entry)
            }
        }
        else -> null
    }

    /**
     * Straighten a highlighter or tape stroke when that tool draws straight lines; otherwise
     * stabilize every non-tape stroke.
     */
    fun finishStroke(stroke: InkStroke): InkStroke =
        if (stroke.tool == PenType.highlighter && highlighterStraight || stroke.tool == PenType.tape && tapeStraight)
            // && binds tighter than ||, so this reads (highlighter and highlighterStraight) or
            // (tape and tapeStraight). A straightened stroke is not also stabilized, and tape is
            // never stabilized.
            stroke.copy(points = StrokeSmoothing.straighten(stroke.points))
        else if (stroke.tool != PenType.tape)
            stroke.copy(points = StrokeSmoothing.stabilize(stroke.points, stabilization))
        else stroke

    /** An empty shape carrying the shape tool's settings, drawn fully opaque. */
    fun shapeTemplate(): PageShape = PageShape(
        kind = ShapeKind.line,
        points = emptyList(),
        color = shape.selectedColor.take(7) + "FF",
        width = shape.selectedWidth,
        pattern = shapePattern,
        fill = shapeFill,
    )

    // ── Text-style helpers ───────────────────────────────────────────────

    /** Activate the whole slot and switch to the text tool so the next placed box adopts it. */
    fun selectTextStyle(i: Int): MarkupToolbox {
        // An index outside the bank leaves the toolbox unchanged. withTextStyleAt and
        // withStickyStyleAt follow the same rule.
        val slot = textStyles.getOrNull(i) ?: return this
        return copy(tool = Tool.text, textStyle = slot.style)
    }

    /** Commit an edited style back to its slot. */
    fun withTextStyleAt(textBox: TextBox, i: Int): MarkupToolbox {
        if (i !in textStyles.indices) return this
        // The edited style is normalized before it is stored, so indexOfTextStyle, which
        // normalizes the active style, can find it again.
        val updated = textStyles.toMutableList().also { it[i] = TextStyleSlot(null, TextStyleSlot.resetStyle(textBox)) }
        return copy(textStyles = updated)
    }

    /**
     * Activate a sticky-style slot: switch to the sticky tool, select the slot's colour in the
     * sticky palette and adopt its paper.
     */
    fun selectStickyStyle(i: Int): MarkupToolbox {
        val style = stickyStyles.getOrNull(i)?.style ?: return this
        var palette = sticky
        // A style without a background colour leaves the palette as it is. Matching ignores case,
        // so "#ffe680" selects the existing "#FFE680" swatch rather than adding a copy.
        style.fillColor?.let { colour ->
            val index = palette.colors.indexOfFirst { it.equals(colour, ignoreCase = true) }
            palette = when {
                index >= 0 -> palette.copy(color = index)
                palette.colors.size < 12 -> palette.addColor(colour)
                // A full palette (12 colours) has its selected swatch replaced.
                else -> palette.copy(colors = palette.colors.toMutableList().also { it[palette.color] = colour })
            }
        }
        // A style without paper sets the sticky paper to "plain".
        return copy(
            tool = Tool.sticky,
            sticky = palette,
            stickyPaper = (style.paper ?: PaperStyle.plain).name,
            stickyStyle = style,
        )
    }

    /** Commit an edited style to a sticky-style slot. */
    fun withStickyStyleAt(textBox: TextBox, i: Int): MarkupToolbox {
        if (i !in stickyStyles.indices) return this
        val updated = stickyStyles.toMutableList().also { it[i] = StickyStyleSlot(null, StickyStyleSlot.sanitizeStyle(textBox)) }
        return copy(stickyStyles = updated)
    }

    /** Reset the text style bank to its defaults. */
    fun resetDefaultTextStyles(): MarkupToolbox = copy(textStyles = TextStyleSlot.all())

    /** Reset the sticky-note style bank to its defaults. */
    fun resetDefaultStickyStyles(): MarkupToolbox = copy(stickyStyles = StickyStyleSlot.allPresets())

    /**
     * The index of the bank slot whose saved style matches the active
     * [textStyle], or null.
     */
    fun indexOfTextStyle(): Int? {
        // Slots written by withTextStyleAt hold normalized styles, so the active style is
        // normalized too before comparing. An edited style would otherwise fail to find the slot
        // it was saved to.
        val current = TextStyleSlot.resetStyle(textStyle)
        return textStyles.indexOfFirst { it.style == current }.takeIf { it >= 0 }
    }

    /**
     * The index of the sticky bank slot whose style matches the active [stickyStyle] and
     * whose colour and paper match the sticky tool's, or null.
     */
    fun indexOfStickyStyle(): Int? {
        // Without a picked sticky style there is no match, and otherwise the first matching slot
        // wins. A slot with no background colour never matches, since its null colour can't equal
        // the selected colour. A style without paper counts as "plain".
        val current = stickyStyle ?: return null
        stickyStyles.forEachIndexed { n, s ->
            if (s.style == current &&
                s.style.fillColor?.uppercase() == sticky.selectedColor.uppercase() &&
                (s.style.paper?.name ?: "plain") == stickyPaper
            ) return n
        }
        return null
    }

    // ── Favourites ───────────────────────────────────────────────────────

    /**
     * Save the live tool settings as a favourite unless an equal one is already saved. Keeps
     * the newest 24. Returns the new favourite, or null when nothing was added.
     */
    fun addFavourite(): Pair<MarkupToolbox, MarkupFavourite?> {
        // Only text and the stroke tools become favourites. The text tool saves its style JSON.
        // Tools whose strokeTemplate is null, such as eraser and shape, produce nothing, so null
        // is returned with the toolbox unchanged.
        val favourite = if (tool == Tool.text) {
            MarkupFavourite.create(Tool.text, textStyle = textStyle.toJson())
        } else {
            strokeTemplate()?.let { MarkupFavourite.create(tool, it) }
        }
        if (favourite != null && favourites.none { it.matches(favourite) }) {
            // takeLast(24) drops the oldest entry once a 25th is added.
            return copy(favourites = (favourites + favourite).takeLast(24)) to favourite
        }
        return this to null
    }

    /** Whether [favourite] matches the live tool settings. */
    fun isActiveFavourite(favourite: MarkupFavourite): Boolean {
        // A favourite saved from another tool never matches. Text styles are compared by wrapping
        // both in fresh text favourites, so both sides go through the same create path.
        if (favourite.tool != tool) return false
        favourite.textStyle?.let { style ->
            return MarkupFavourite.create(Tool.text, textStyle = textStyle.toJson())
                .matches(MarkupFavourite.create(Tool.text, textStyle = style))
        }
        val stroke = strokeTemplate() ?: return false
        return MarkupFavourite.create(tool, stroke).matches(favourite)
    }

    /** Restore the tool settings saved in [favourite]. */
    fun applyFavourite(favourite: MarkupFavourite): MarkupToolbox {
        favourite.textStyle?.let { style ->
            return copy(tool = favourite.tool, textStyle = TextBox.fromJson(style))
        }
        // A favourite with neither text style nor ink only switches the tool.
        val stroke = favourite.stroke ?: return copy(tool = favourite.tool)
        return when (stroke.tool) {
            // Null followsRoll means off, and null nibAngle means the default 0.25π, mirroring
            // what strokeTemplate leaves out. A saved ball or brush pen therefore resets the nib
            // angle and turns roll off.
            PenType.fountainPen, PenType.ballPen, PenType.brushPen -> copy(
                tool = Tool.pen,
                penStyle = stroke.tool,
                penSharpness = stroke.sharpness ?: penSharpness,
                penFlatness = stroke.flatness ?: penFlatness,
                penSensitivity = stroke.sensitivity ?: penSensitivity,
                penFollowsRoll = stroke.followsRoll == true,
                penNibAngle = stroke.nibAngle ?: (0.25 * PI),
                penPattern = stroke.pattern ?: LineStyle.solid,
                pen = pen.withColorAndWidth(stroke.color, stroke.width),
            )
            PenType.pencil -> copy(
                tool = Tool.pencil,
                pencilSensitivity = stroke.sensitivity ?: pencilSensitivity,
                pencilPattern = stroke.pattern ?: LineStyle.solid,
                pencil = pencil.withColorAndWidth(stroke.color, stroke.width),
            )
            PenType.highlighter -> {
                // A "#RRGGBBAA" colour carries the opacity in its alpha digits.
                val opacity = if (stroke.color.length == 9) {
                    // Reads back the alpha that strokeTemplate wrote, but not exactly: "59" gives
                    // 89 / 255 ≈ 0.349, not the 0.35 that produced it. Alpha digits that are not
                    // hex keep the current opacity.
                    stroke.color.takeLast(2).toIntOrNull(16)?.let { it / 255.0 } ?: highlighterOpacity
                } else {
                    highlighterOpacity
                }
                copy(
                    tool = Tool.highlighter,
                    highlighterOpacity = opacity,
                    highlighterSensitivity = stroke.sensitivity ?: 0.0,
                    highlighterPattern = stroke.pattern ?: LineStyle.solid,
                    highlighter = highlighter.withColorAndWidth(stroke.color.take(7), stroke.width),
                )
            }
            PenType.tape -> {
                // Rebuilds the palette entry that strokeTemplate split apart. Pattern "dots" with
                // colour "#FFD966" becomes "pattern:dots:#FFD966" again. An "image:" pattern is
                // used whole, and no pattern means a plain colour entry.
                val entry = stroke.tapePattern?.let {
                    if (it.startsWith("image:")) it else "pattern:" + it + ":" + stroke.color
                } ?: stroke.color
                copy(tool = Tool.tape, tape = tape.withColorAndWidth(entry, stroke.width))
            }
            else -> copy(tool = favourite.tool)
        }
    }

    // ── Persistence ──────────────────────────────────────────────────────

    fun toJsonString(): String = toJson().toString()

    /**
     * The toggles & slots this version models, on top of the keys kept in [others] so that
     * their values survive a round trip through this build.
     */
    fun toJson(): JsonObject {
        // Start from `others`; the known keys below overwrite any stale copy of themselves.
        val m = LinkedHashMap<String, JsonElement>(others)
        m["tool"] = JsonPrimitive(tool.name)
        m["previousTool"] = JsonPrimitive(previousTool.name)
        m["penStyle"] = JsonPrimitive(penStyle.name)
        m["penSharpness"] = JsonPrimitive(penSharpness)
        m["penFlatness"] = JsonPrimitive(penFlatness)
        m["penSensitivity"] = JsonPrimitive(penSensitivity)
        m["penFollowsRoll"] = JsonPrimitive(penFollowsRoll)
        m["penNibAngle"] = JsonPrimitive(penNibAngle)
        m["penPattern"] = JsonPrimitive(penPattern.name)
        m["pen"] = pen.toJson()
        m["pencilSensitivity"] = JsonPrimitive(pencilSensitivity)
        m["pencilPattern"] = JsonPrimitive(pencilPattern.name)
        m["pencil"] = pencil.toJson()
        m["highlighterStraight"] = JsonPrimitive(highlighterStraight)
        m["highlighterOpacity"] = JsonPrimitive(highlighterOpacity)
        m["highlighterSensitivity"] = JsonPrimitive(highlighterSensitivity)
        m["highlighterPattern"] = JsonPrimitive(highlighterPattern.name)
        m["highlighterSnapsToText"] = JsonPrimitive(highlighterSnapsToText)
        m["highlighterMark"] = JsonPrimitive(highlighterMark.key)
        m["highlighter"] = highlighter.toJson()
        m["tapeStraight"] = JsonPrimitive(tapeStraight)
        m["tape"] = tape.toJson()
        m["stabilization"] = JsonPrimitive(stabilization)
        m["drawAndHold"] = JsonPrimitive(drawAndHold)
        m["scribbleToErase"] = JsonPrimitive(scribbleToErase)
        m["circleToLasso"] = JsonPrimitive(circleToLasso)
        m["fingerDraws"] = JsonPrimitive(fingerDraws)
        m["eraserMode"] = JsonPrimitive(eraserMode.name)
        m["eraserSizes"] = JsonArray(eraserSizes.map { JsonPrimitive(it) })
        m["eraserSize"] = JsonPrimitive(eraserSize)
        // Set members are written in enum declaration order, so the output does not depend on the
        // set's iteration order. lassoIncludes is written the same way.
        m["eraserKinds"] = JsonArray(BrushType.entries.filter { it in eraserKinds }.map { JsonPrimitive(it.name) })
        m["eraserShapes"] = JsonPrimitive(eraserShapes)
        m["eraserAutoDeselect"] = JsonPrimitive(eraserAutoDeselect)
        m["shapePreset"] = JsonPrimitive(shapePreset.name)
        m["shape"] = shape.toJson()
        m["shapePattern"] = JsonPrimitive(shapePattern.name)
        // Removing the key writes a null fill as an absent key and clears any copy carried in
        // others. fromJson reads a missing key as the default null. stickyStyle is handled the
        // same way.
        if (shapeFill != null) m["shapeFill"] = JsonPrimitive(shapeFill) else m.remove("shapeFill")
        m["shapeRounded"] = JsonPrimitive(shapeRounded)
        m["sticky"] = sticky.toJson()
        m["stickyPaper"] = JsonPrimitive(stickyPaper)
        m["textStyle"] = textStyle.toJson()
        m["textStyles"] = JsonArray(textStyles.map { it.toJson() })
        m["stickyStyles"] = JsonArray(stickyStyles.map { it.toJson() })
        if (stickyStyle != null) m["stickyStyle"] = stickyStyle.toJson() else m.remove("stickyStyle")
        m["lassoRectangular"] = JsonPrimitive(lassoRectangular)
        m["lassoIncludes"] = JsonArray(FilterCategory.entries.filter { it in lassoIncludes }.map { JsonPrimitive(it.name) })
        m["laserTrail"] = JsonPrimitive(laserTrail)
        m["laserColor"] = JsonPrimitive(laserColor)
        m["laserSize"] = JsonPrimitive(laserSize)
        m["favourites"] = JsonArray(favourites.map { it.toJson() })
        return JsonObject(m)
    }

    companion object {
        /** Parse a saved toolbox; a missing or unreadable value yields the defaults. */
        fun fromJson(s: String?): MarkupToolbox {
            s ?: return MarkupToolbox()
            // Text that fails to parse, or parses to something other than a JSON object, gives the
            // defaults rather than an error.
            val obj = runCatching { Json.parseToJsonElement(s) as? JsonObject }.getOrNull() ?: return MarkupToolbox()
            val d = MarkupToolbox()
            fun bool(k: String, def: Boolean) = (obj[k] as? JsonPrimitive)?.booleanOrNull ?: def
            // Quoted numbers are rejected. "0.5" as a string falls back to the default, even
            // though doubleOrNull alone would accept it.
            fun num(k: String, def: Double) =
                (obj[k] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull ?: def

            // A fractional value such as 1.5 is not an Int and falls back to the default, as does
            // a quoted number.
            fun intNum(k: String, def: Int) =
                (obj[k] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull ?: def

            fun str(k: String) = (obj[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
            fun pattern(k: String) = LineStyle.fromName(str(k)) ?: LineStyle.solid
            // Each field falls back to the default toolbox's value when it is absent or has the
            // wrong JSON type. An empty eraserSizes array also gives the defaults, while empty
            // eraserKinds or lassoIncludes arrays become empty sets. Both style banks keep the
            // default bank's length: extra saved entries are ignored and missing ones keep the
            // preset. A shapeFill key whose value is not a string reads as no fill. eraserSize is
            // not range-checked, so an index past eraserSizes makes eraserWidth fall back to
            // 12.0. A newly persisted field needs its key in knownKeys, or its loaded value is
            // also kept in others.
            return MarkupToolbox(
                tool = Tool.fromName(str("tool")) ?: d.tool,
                previousTool = Tool.fromName(str("previousTool")) ?: d.previousTool,
                penStyle = PenType.fromName(str("penStyle"))?.takeIf {
                    // Only the three pen kinds are valid here. A saved pencil, highlighter or tape
                    // value falls back to the default fountain pen.
                    it in setOf(PenType.fountainPen, PenType.ballPen, PenType.brushPen)
                } ?: d.penStyle,
                penSharpness = num("penSharpness", d.penSharpness),
                penFlatness = num("penFlatness", d.penFlatness),
                penSensitivity = num("penSensitivity", d.penSensitivity),
                penFollowsRoll = bool("penFollowsRoll", d.penFollowsRoll),
                penNibAngle = num("penNibAngle", d.penNibAngle),
                penPattern = pattern("penPattern"),
                pen = ToolPalette.fromJson(obj["pen"], d.pen),
                pencilSensitivity = num("pencilSensitivity", d.pencilSensitivity),
                pencilPattern = pattern("pencilPattern"),
                pencil = ToolPalette.fromJson(obj["pencil"], d.pencil),
                highlighterStraight = bool("highlighterStraight", d.highlighterStraight),
                highlighterOpacity = num("highlighterOpacity", d.highlighterOpacity),
                highlighterSensitivity = num("highlighterSensitivity", d.highlighterSensitivity),
                highlighterPattern = pattern("highlighterPattern"),
                highlighterSnapsToText = bool("highlighterSnapsToText", d.highlighterSnapsToText),
                highlighterMark = MarkStyle.fromKey(str("highlighterMark")) ?: d.highlighterMark,
                highlighter = ToolPalette.fromJson(obj["highlighter"], d.highlighter),
                tapeStraight = bool("tapeStraight", d.tapeStraight),
                tape = ToolPalette.fromJson(obj["tape"], d.tape),
                stabilization = num("stabilization", d.stabilization),
                drawAndHold = bool("drawAndHold", d.drawAndHold),
                scribbleToErase = bool("scribbleToErase", d.scribbleToErase),
                circleToLasso = bool("circleToLasso", d.circleToLasso),
                fingerDraws = bool("fingerDraws", d.fingerDraws),
                eraserMode = StrokeMode.fromName(str("eraserMode")) ?: d.eraserMode,
                eraserSizes = (obj["eraserSizes"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.doubleOrNull }
                    ?.takeIf { it.isNotEmpty() } ?: d.eraserSizes,
                eraserSize = intNum("eraserSize", d.eraserSize),
                eraserKinds = (obj["eraserKinds"] as? JsonArray)
                    ?.mapNotNull { BrushType.fromName((it as? JsonPrimitive)?.content) }?.toSet()
                    ?: d.eraserKinds,
                eraserShapes = bool("eraserShapes", d.eraserShapes),
                eraserAutoDeselect = bool("eraserAutoDeselect", d.eraserAutoDeselect),
                shapePreset = ShapePreset.fromName(str("shapePreset")) ?: d.shapePreset,
                shape = ToolPalette.fromJson(obj["shape"], d.shape),
                shapePattern = pattern("shapePattern"),
                shapeFill = if (obj.containsKey("shapeFill")) str("shapeFill") else d.shapeFill,
                shapeRounded = bool("shapeRounded", d.shapeRounded),
                sticky = ToolPalette.fromJson(obj["sticky"], d.sticky),
                stickyPaper = str("stickyPaper") ?: d.stickyPaper,
                textStyle = (obj["textStyle"] as? JsonObject)?.let(TextBox::fromJson) ?: d.textStyle,
                textStyles = d.textStyles.mapIndexed { i, def ->
                    (obj["textStyles"] as? JsonArray)?.getOrNull(i)?.let(TextStyleSlot::fromJson) ?: def
                },
                stickyStyles = d.stickyStyles.mapIndexed { i, def ->
                    (obj["stickyStyles"] as? JsonArray)?.getOrNull(i)
                        ?.let(StickyStyleSlot::fromJson) ?: def
                },
                stickyStyle = (obj["stickyStyle"] as? JsonObject)?.let(TextBox::fromJson),
                lassoRectangular = bool("lassoRectangular", d.lassoRectangular),
                lassoIncludes = (obj["lassoIncludes"] as? JsonArray)
                    ?.mapNotNull { FilterCategory.fromName((it as? JsonPrimitive)?.content) }?.toSet()
                    ?: d.lassoIncludes,
                laserTrail = bool("laserTrail", d.laserTrail),
                laserColor = str("laserColor") ?: d.laserColor,
                laserSize = num("laserSize", d.laserSize),
                favourites = (obj["favourites"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonObject)?.let { j -> MarkupFavourite.fromJson(j) } }
                    ?: d.favourites,
                others = JsonObject(obj.filterKeys { it !in knownKeys }),
            )
        }

        /** A default toolbox carrying the given highlighter settings. */
        fun fromHighlighterSettings(settings: HighlighterSettings): MarkupToolbox = MarkupToolbox(
            highlighterOpacity = settings.opacity,
            highlighterSnapsToText = settings.snapsToText,
            highlighterMark = settings.markType,
        )

        /** The toolbox-settings JSON keys the current version models. */
        private val knownKeys: Set<String> = setOf(
            "tool", "previousTool",
            "penStyle", "penSharpness", "penFlatness", "penSensitivity", "penFollowsRoll", "penNibAngle", "penPattern", "pen",
            "pencilSensitivity", "pencilPattern", "pencil",
            "highlighterStraight", "highlighterOpacity", "highlighterSensitivity", "highlighterPattern",
            "highlighterSnapsToText", "highlighterMark", "highlighter",
            "tapeStraight", "tape",
            "stabilization", "drawAndHold", "scribbleToErase", "circleToLasso", "fingerDraws",
            "eraserMode", "eraserSizes", "eraserSize", "eraserKinds", "eraserShapes", "eraserAutoDeselect",
            "shapePreset", "shape", "shapePattern", "shapeFill", "shapeRounded",
            "sticky", "stickyPaper", "textStyle", "textStyles", "stickyStyles", "stickyStyle",
            "lassoRectangular", "lassoIncludes",
            "laserTrail", "laserColor", "laserSize",
            "favourites",
        )

        private val defaultTextStyle = TextBox(
            x = 0.0,
            y = 0.0,
            width = 0.4,
            height = 0.07,
            shape = BoxShape.none,
            line = LineStyle.solid,
            lineWidth = 0.0,
            fillColor = null,
            words = NoteStyle(highlightColor = NoteColor.gray),
            alignment = TextAlignment.leading,
        )

        private val opacityRange: ClosedFloatingPointRange<Double> = 0.01..1.0
    }
}
