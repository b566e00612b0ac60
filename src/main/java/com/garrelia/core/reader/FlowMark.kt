package com.garrelia.core.reader

import com.garrelia.core.model.NoteDisplayStyle
import com.garrelia.core.model.NoteStyle
import com.garrelia.core.model.NotePlacement
import com.garrelia.core.model.PaperStyle
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.Scope
import com.garrelia.core.model.appearanceOrDefault
import com.garrelia.core.model.author
import com.garrelia.core.model.link
import com.garrelia.core.model.toNoteAppearance
import com.garrelia.core.notes.NoteLinker
import com.garrelia.core.notes.TextUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * A note marked on the reflowed chapter text: its character range, colour and
 * optional [NoteStyle].
 */
data class FlowMark(
  val id: String,
  val start: Int,
  val end: Int,
  val color: String,
  val style: NoteStyle? = null,
  val text: String = "",
  val quote: String = "",
  val linked: Boolean = false,
  /** Summary of the note's links. */
  val backlink: String? = null,
  /** The link's anchor, when the link has no offset. */
  val anchor: String? = null,
  /** Who wrote it, when the author may be shown. */
  val author: String? = null,
) {
  /** The id of the note this mark shows. */
  val noteId: String get() = id

  /** The style to paint with; a default one when the note has none. */
  val resolvedStyle: NoteStyle get() = style ?: NoteStyle()

  /** The painted shape: a framed note without text is drawn as a tip. */
  val shape: String get() = if (resolvedStyle.shape.isFramed && text.isBlank()) "tip" else resolvedStyle.shape.name

  fun toJson(
    defaultPlacement: NotePlacement,
    faceOf: (Scope, Int) -> String,
  ): JsonObject {
    val style = resolvedStyle
    return buildJsonObject {
      put("id", JsonPrimitive(id))
      put("start", JsonPrimitive(start))
      put("end", JsonPrimitive(end))
      // When the note has its own style, that style's opacity colour replaces the stored colour;
      // the stored colour is sent only for unstyled notes.
      put("color", JsonPrimitive(if (this@FlowMark.style == null) color else style.opacityCss()))
      put("ink", JsonPrimitive(style.borderColorCss()))
      put("tint", JsonPrimitive(style.inkColor.toCss(1.0)))
      put("paper", JsonPrimitive(style.backgroundCss()))
      put("mark", JsonPrimitive(style.mark.key))
      put("weight", JsonPrimitive(style.weight))
      put("shape", JsonPrimitive(shape))
      put("pattern", JsonPrimitive(style.paper.getBackground()))
      put("patternSize", JsonPrimitive(style.paper.getBackgroundSize()))
      put("font", JsonPrimitive(style.fontCss()))
      // 400 is the normal font weight in CSS, used when the style sets no boldness; wordsWeight
      // below sends 0 instead.
      put("faces", JsonPrimitive(faceText(style.font, style.boldnessWeight ?: 400, faceOf)))
      put("scale", JsonPrimitive(style.sizeScale))
      put("words", JsonPrimitive(style.wordsColorCss()))
      put("wordsWeight", JsonPrimitive(style.boldnessWeight ?: 0))
      put("wordsStroke", JsonPrimitive(style.boldnessCss()))
      put("letters", JsonPrimitive(style.letterSpacingCss()))
      put("spaces", JsonPrimitive(style.wordSpacingCss()))
      // True when the paper is clear or the shape is plain or inline.
      put(
        "onPage",
        JsonPrimitive(
          style.paper == PaperStyle.clear ||
            style.shape == NoteDisplayStyle.plain ||
            style.shape == NoteDisplayStyle.inline,
        ),
      )
      // Only framed shapes other than inline take a placement; every other shape is sent as
      // "auto".
      put(
        "placement",
        JsonPrimitive(
          if (style.shape.isFramedExceptInline) style.placementOrDefault(defaultPlacement).name else "auto",
        ),
      )
      // The text is capped at 600 graphemes, so a multi-unit character is never split.
      put("text", JsonPrimitive(TextUtils.truncateToGraphemes(text, 600)))
      put("quote", JsonPrimitive(quote))
      put("linked", JsonPrimitive(linked))
      // Absent values go out as empty strings, so these keys always hold strings.
      put("backlink", JsonPrimitive(backlink ?: ""))
      put("anchor", JsonPrimitive(anchor ?: ""))
      put("author", JsonPrimitive(author ?: ""))
    }
  }

  /**
   * The styled text for the note's font scope, rendered by [faceOf]; empty for
   * the writing and book scopes.
   */
  private fun faceText(scope: Scope, weight: Int, faceOf: (Scope, Int) -> String): String = when (scope) {
    Scope.Writing -> ""
    Scope.Book -> ""
    is Scope.Family, is Scope.Own -> faceOf(scope, weight)
  }

  companion object {
    /** Every note of one chapter, shaped for the page. */
    fun fromNotes(path: String, notes: List<ReadingNote>, consented: Boolean): List<FlowMark> =
      fromNotesByTitle(path, notes, consented) + NoteLinker.filterNotesByPath(path, notes).map { note ->
        val link = note.link
        // A linked mark has no range: start and end are both the link offset (an empty span), or
        // -1 with the anchor sent instead when there is no offset.
        val offset = link?.getOffset()
        val anchor = if (offset != null) null else link?.getAnchor()
        FlowMark(
          id = note.id, start = offset ?: -1, end = offset ?: -1, color = "",
          style = note.toNoteAppearance(), backlink = NoteLinker.summarize(note), anchor = anchor,
        )
      }

    /** The marks that belong to a chapter, matched by its path regardless of case. */
    fun fromNotesByTitle(path: String, notes: List<ReadingNote>, consented: Boolean): List<FlowMark> =
      notes.filter { it.hasValidRange() && it.chapterPath?.lowercase() == path.lowercase() }
        .map {
          // The non-null range assertions below rely on the hasValidRange filter running first.
          val link = it.link
          FlowMark(
            id = it.id, start = it.rangeStart!!, end = it.rangeEnd!!,
            color = it.appearanceOrDefault().opacityCss(),
 style = it.toNoteAppearance(),
            text = it.text, quote = it.quote ?: "", linked = link?.isUsable() == true,
            author = if (consented) it.author?.name else null,
          )
        }
  }
}
