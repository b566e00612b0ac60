package com.garrelia.core.reader

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Stores the saved layout of a pair of books shown side by side, and which book each one
 * was last paired with.
 *
 * One [Layout] is kept per pair. A lookup in the opposite direction uses the same record with
 * the split mirrored.
 *
 * Backed by a single small JSON file. Read and write failures are ignored.
 */
class ParallelPairStore(
    private val file: File,
) {
    /** A saved split between two books. */
    @Serializable
    private data class Layout(
        /** Whether the two panes were stacked vertically, rather than side by side. */
        val vertical: Boolean,
        /** The first book's share of the space. */
        val split: Double,
        /** Whether the two panes are linked. */
        val linked: Boolean,
        /** Whether the pane was wide; `null` when not recorded. */
        val wide: Boolean? = null,
    )

    /** A saved layout as seen from the book passed first to [findLayout]. */
    data class LayoutView(
        val vertical: Boolean,
        val split: Double,
        val linked: Boolean,
        val wide: Boolean?,
    ) {
        override fun toString(): String = "Left(vertical=$vertical, split=$split, linked=$linked, wide=$wide)"
    }

    /**
     * A missing, unreadable or malformed file yields an empty store, so every lookup returns null.
     */
    private fun loadKept(): Kept =
        runCatching { json.decodeFromString(Kept.serializer(), file.readText()) }.getOrDefault(Kept())

    private fun saveKept(kept: Kept) {
        runCatching {
            val parent = file.parentFile
            // Missing directories are created first; parentFile is null for a bare file name, and
            // then nothing is created.
            parent?.mkdirs()
            file.writeText(json.encodeToString(Kept.serializer(), kept))
        }
    }

    /** The saved layout for [bookA] paired with [bookB], oriented so `split` is the
     *  share occupied by the first argument. */
    fun findLayout(
        bookA: String,
        bookB: String,
    ): LayoutView? {
        val kept = loadKept()
        // The stored direction is checked first; storeLayout keeps at most one direction per pair.
        kept.layouts["$bookA|$bookB"]?.let {
            return LayoutView(it.vertical, it.split, it.linked, it.wide)
        }
        kept.layouts["$bookB|$bookA"]?.let {
            // The record was stored the other way round, so the split is mirrored: 0.3 stored
            // under B|A reads as 0.7 here.
            return LayoutView(it.vertical, 1 - it.split, it.linked, it.wide)
        }
        return null
    }

    /**
     * Only the latest pairing is kept per book, so an older partner may still point here.
     */
    fun findPartner(bookFileName: String): String? = loadKept().partners[bookFileName]

    fun storeLayout(
        bookA: String,
        bookB: String,
        vertical: Boolean,
        split: Double,
        linked: Boolean,
        wide: Boolean?,
    ) {
        val kept = loadKept()
        val updated =
            kept.copy(
                // Any earlier record in the opposite direction is replaced: only one layout per pair.
                layouts =
                    (kept.layouts - "$bookB|$bookA") + ("$bookA|$bookB" to Layout(vertical, split, linked, wide)),
                // Each book records the other as its partner.
                partners = kept.partners + (bookA to bookB) + (bookB to bookA),
            )
        saveKept(updated)
    }

    @Serializable
    private data class Kept(
        val layouts: Map<String, Layout> = emptyMap(),
        val partners: Map<String, String> = emptyMap(),
    )

    private companion object {
        /**
         * Unknown keys are skipped so that extra fields do not make loadKept discard the whole
         * file.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
