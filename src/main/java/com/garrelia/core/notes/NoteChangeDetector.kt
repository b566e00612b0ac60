package com.garrelia.core.notes

import com.garrelia.core.model.ReadingNote

/**
 * Pure, stateless change-detection for parsed note records.
 *
 * An added or updated record counts only when its `updatedAt` is newer than the remembered sync time and,
 * for an existing row, newer than the row's own `updatedAt`. Only the first record per id in a batch is
 * considered.
 */
object NoteChangeDetector {
    data class Changes(
        val added: List<ReadingNote> = emptyList(),
        val updated: List<ReadingNote> = emptyList(),
        val removed: List<String> = emptyList(),
    )

    /**
     * [localNotes] are matched by id; [syncedAt] is id → last-synced time; [parsed] the records to check.
     */
    fun detectChanges(
        localNotes: List<ReadingNote>,
        syncedAt: Map<String, Long>,
        parsed: List<ReadingNoteJson.ParseResult>,
    ): Changes {
        val localById = localNotes.associateBy { it.id }
        val added = mutableListOf<ReadingNote>()
        val updated = mutableListOf<ReadingNote>()
        val removed = mutableListOf<String>()
        /**
         * Shared by removes and updates, so the first record for an id wins whichever kind it is.
         */
        val seen = HashSet<String>()
        for (result in parsed) when (result) {
            is ReadingNoteJson.ParseResult.Removed -> {
                if (!seen.add(result.noteId)) continue
                // A delete is skipped when the local row was written after the delete record.
                val local = localById[result.noteId] ?: continue
                // A 1-unit tolerance lets a delete win over a local write stamped at almost the
                // same time.
                if (local.updatedAt > result.at + 1) continue
                removed += result.noteId
            }
            is ReadingNoteJson.ParseResult.Parsed -> {
                val note = result.note
                if (!seen.add(note.id)) continue
                val rememberedAt = syncedAt[note.id]
                // Skipped when the remembered sync time is within 1 of the record or newer.
                if (rememberedAt != null && rememberedAt >= note.updatedAt - 1) continue
                val local = localById[note.id]
                if (local == null) {
                    added += note
                } else if (note.updatedAt > local.updatedAt + 1) {
                    // The local bookId is kept over the record's.
                    updated += note.copy(bookId = local.bookId)
                }
            }
        }
        return Changes(added, updated, removed)
    }
}
