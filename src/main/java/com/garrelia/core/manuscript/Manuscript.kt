/*
 * Models a book as an immutable Manuscript of chapters whose blocks hold formatted text runs or
 * picture ids, plus an optional list of embedded fonts. Every change returns a new copy.
 * addChapter derives each chapter id from the nextChapter counter and bumps it in the same copy.
 * fontNames walks the runs of every block to collect the font families actually in use, and
 * Run.mergeAdjacent normalises run lists.
 */
package com.garrelia.core.manuscript

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The reader's manuscript model: an ordered list of [Chapter]s plus the
 * fonts embedded in the book.
 */
@Serializable
data class Manuscript(
    val identifier: String = "urn:uuid:${UUID.randomUUID().toString().lowercase()}",
    val chapters: List<Chapter>,
    /** Monotonic counter for chapter ids. */
    val nextChapter: Int,
    /** Catalogue of embedded fonts. */
    val fonts: List<EmbeddedFont>? = null,
) {
    /** Font families referenced by at least one run. */
    val fontNames: Set<String>
        get() = chapters.flatMap { it.blocks }
            .flatMap { block -> when (block) {
                is Block.Paragraph -> block.runs
                is Block.Heading -> block.runs
                is Block.ListItem -> block.runs
                is Block.Picture -> emptyList()
            } }
            .mapNotNull { it.font }.toSet()

    /**
     * Returns the new copy paired with the new chapter's id and leaves the receiver unchanged; for
     * example, nextChapter 2 yields id "c2" and a copy whose counter is 3.
     */
    fun addChapter(title: String): Pair<Manuscript, String> {
        val id = "c$nextChapter"
        return copy(
            chapters = chapters + Chapter(id, title),
            nextChapter = nextChapter + 1,
        ) to id
    }

    /** Embedded font file metadata. */
    @Serializable
    data class EmbeddedFont(
        val family: String,
        val file: String,
        val weight: Int = 400,
        val italic: Boolean = false,
    )

    @Serializable
    data class Chapter(
        val id: String,
        val title: String,
        val blocks: List<Block> = emptyList(),
    )

    enum class ListKind { bulleted, numbered }

    /** A content block of a chapter. */
    @Serializable(with = BlockSerializer::class)
    sealed interface Block {
        data class Heading(
            val level: Int,
            val runs: List<Run>,
        ) : Block

        data class Paragraph(val runs: List<Run>) : Block

        data class ListItem(
            val kind: ListKind,
            val level: Int,
            val runs: List<Run>,
        ) : Block

        data class Picture(val id: String) : Block
    }

    @Serializable
    data class Run(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val font: String? = null,
    ) {
        companion object {
            /** Drops empty runs and joins neighbours that share the same formatting. */
            fun mergeAdjacent(input: List<Run>): List<Run> {
                val out = mutableListOf<Run>()
                for (run in input) {
                    // Empty runs are skipped before the comparison, so they never split matching
                    // neighbours: bold "a", plain "", bold "b" becomes a single bold "ab".
                    if (run.text.isEmpty()) continue
                    val last = out.lastOrNull()
                    if (last != null &&
                        last.bold == run.bold &&
                        last.italic == run.italic &&
                        last.font == run.font
                    ) {
                        // Replaces the last element with a joined copy, because Run is an
                        // immutable data class.
                        out[out.size - 1] = last.copy(text = last.text + run.text)
                    } else {
                        out += run
                    }
                }
                return out
            }
        }
    }

    companion object {
        /**
         * nextChapter starts at 2 because "c1" is already taken, so the first addChapter call
         * yields "c2".
         */
        fun createSample(title: String) = Manuscript(
            chapters = listOf(Chapter(id = "c1", title = title)),
            nextChapter = 2,
        )
    }
}
