package com.garrelia.desktop

import com.garrelia.core.reader.FlowMark

/**
 * A note card for [mark], shown at the given [indent] level.
 */
data class NoteCardBlock(val mark: FlowMark, val indent: Int) : AnnotationItem

/** A note card among a chapter's blocks. */
typealias PageNote = NoteCardBlock
