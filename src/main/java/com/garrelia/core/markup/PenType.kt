/*
 * Lists the stroke pen styles and groups them: brushType maps each style to one of four BrushType
 * categories, while isWritingTool, isBrushLike and isPencilLike test membership in fixed sets.
 * fromName matches the exact constant name and returns null for anything else.
 */
package com.garrelia.core.markup

/**
 * Pen style type of a stroke.
 */
enum class PenType {
    pen,
    pencil,
    marker,
    monoline,
    fountainPen,
    watercolor,
    crayon,
    ballPen,
    brushPen,
    highlighter,
    tape,
    ;

    val brushType: BrushType
        get() =
            when (this) {
                pen, monoline, fountainPen, ballPen, brushPen, watercolor -> BrushType.pen
                pencil, crayon -> BrushType.pencil
                marker, highlighter -> BrushType.highlighter
                tape -> BrushType.tape
            }

    /**
     * ballPen, brushPen, highlighter and tape are excluded.
     */
    fun isWritingTool(): Boolean =
        this in
            setOf(
                pen,
                pencil,
                marker,
                monoline,
                fountainPen,
                watercolor,
                crayon,
            )

    fun isBrushLike(): Boolean = this in setOf(fountainPen, brushPen, pen, watercolor)

    fun isPencilLike(): Boolean = this == pencil || this == crayon

    companion object {
        fun fromName(name: String?): PenType? = entries.find { it.name == name }
    }
}
