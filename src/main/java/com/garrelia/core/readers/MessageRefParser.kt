package com.garrelia.core.readers

/** Pure parsing/splitting for [ReadersMessageRef] sigil references in a plain text body. */
object MessageRefParser {

  // Returns the text after [sigil] in the last space-separated word of [text], or null if that
  // word does not start with [sigil].
  fun textAfterMarker(text: String, sigil: Char): String? {
    // Text that is empty or ends in a space has an empty last word, so it yields null. For "hi
    // @bo" with '@', the result is "bo".
    val last = text.split(' ').last()
    return if (last.firstOrNull() != sigil) null else last.drop(1)
  }

  /** Append a chosen [ref]'s [ReadersMessageRef.text] to [draft], replacing a trailing
   *  `...<sigil><partial>` if the marker matches the ref's sigil, and adding one trailing space. */
  fun appendRef(ref: ReadersMessageRef, draft: String): String {
    val sigil = ref.text.firstOrNull()
    val partial = sigil?.let { textAfterMarker(draft, it) }
    return if (partial != null) {
      // The partial and its sigil are dropped. With draft "hi @bo" and ref "@bob", the result is
      // "hi @bob ".
      draft.dropLast(partial.length + 1) + ref.text + " "
    } else {
      draft + ref.text + " "
    }
  }

  /** Refs from [refs] whose [ReadersMessageRef.text] appears in [body], deduplicated by kind and id. */
  fun refsInText(refs: List<ReadersMessageRef>, body: String): List<ReadersMessageRef> =
    refs.filter { body.contains(it.text) }.distinctBy { it.kind to it.id }

  /** Splits [body] into ordered text runs, lifting each known `refs` substring into its own tappable
   *  segment. Unknown spans are left as plain text. */
  fun splitByRefs(body: String, refs: List<ReadersMessageRef>): List<Pair<String, ReadersMessageRef?>> {
    val found = refs.mapNotNull { ref ->
      val index = body.indexOf(ref.text)
      if (index >= 0 && ref.text.isNotEmpty()) index to ref else null
    }.sortedBy { it.first }

    val segments = mutableListOf<Pair<String, ReadersMessageRef?>>()
    var cursor = 0
    for ((index, ref) in found) {
      // A ref that starts inside an earlier segment is skipped. At equal indexes, the ref earlier
      // in the list wins.
      if (index < cursor) continue
      if (index > cursor) segments += body.substring(cursor, index) to null
      segments += ref.text to ref
      cursor = index + ref.text.length
    }
    if (cursor < body.length) segments += body.substring(cursor) to null
    return segments
  }
}
