package com.garrelia.core.markup

import com.garrelia.core.model.MarkStyle
import kotlinx.serialization.Serializable

/// Highlighter options: the mark type, snapping to text and opacity.
/// Every field has a default, so missing fields deserialize to it.
@Serializable
data class HighlighterSettings(
    private val markName: String = MarkStyle.highlight.key,
    /// Whether highlights snap to text.
    val snapsToText: Boolean = true,
    /// Highlighter opacity; `opacityOptions` lists the offered values.
    val opacity: Double = 0.35,
) {
    /// The mark type named by `markName`, or highlight when it is unknown
    /// or not a supported mark type.
    val markType: MarkStyle
        get(): MarkStyle {
            val t = MarkStyle.fromKey(markName)
            return if (t != null && MarkupConverter.markTypes.contains(t)) t else MarkStyle.highlight
        }

    /**
     * Stores the key, not the style; markType maps an unknown or unsupported key back to
     * highlight.
     */
    fun withMarkType(t: MarkStyle) = copy(markName = t.key)

    companion object {
        // The offered opacity values; the default 0.35 is one of them.
        val opacityOptions = listOf(0.1, 0.25, 0.35, 0.5, 0.75, 1.0)
        private val colorOptions = listOf("#FFE234", "#7CF07A", "#FF8FC8")
        private val sizeOptions = listOf(11.0, 17.0, 26.0)
    }
}
