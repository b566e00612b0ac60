package com.garrelia.core.readers

import com.garrelia.core.home.VocabularyRemoval
import com.garrelia.core.home.VocabularyWord
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingProgress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Un cambio de lectura para sincronizar.
 *
 * [kind] es `place`/`note`/`word`:
 * - "place": snapshot autónomo, `id` vacío y `body` = `encodeProgress(entry)` entero.
 * - "note": snapshot (`body` = `encodeNote(note)`) o tombstone (`body` nulo), identificado por `id`.
 * - "word": snapshot (`body` = `encodeWord(word)`) o tombstone (`body = {removed, word, language}`),
 *   identificado por `id`.
 *
 * [changedAt] es la marca de tiempo de edición en texto; [toJsonObject] la incluye junto con el
 * resto de campos salvo [seq] y [device].
 */
@Serializable
data class SyncChange(
    val library: String,
    val hash: String,
    val title: String = "",
    val kind: String,
    val id: String = "",
    val body: JsonElement? = null,
    val changedAt: String,
    val seq: Int? = null,
    val device: String? = null,
) {
    /**
     * For vocabulary changes this yields vocabularyKey, whose title is empty.
     */
    fun bookKey(): BookRef = BookRef(library, hash, title)

    /** [changedAt] en milisegundos desde epoch, o null si no se puede interpretar. */
    fun changedAtMillis(): Long? = IsoDateTime.parseToEpochMillis(changedAt)

    /**
     * seq and device are deliberately absent, so two changes differing only in those fields
     * produce identical JSON.
     */
    fun toJsonObject(): JsonObject = buildJsonObject {
        put("library", library)
        put("hash", hash)
        put("title", title)
        put("kind", kind)
        put("id", id)
        // The stored text goes out unchanged; a value that changedAtMillis cannot parse is still
        // sent as is.
        put("changedAt", changedAt)
        // A null body is written as an explicit JSON null rather than left out, so a note
        // tombstone still carries a "body" key and every object has the same seven keys.
        put("body", body ?: JsonNull)
    }

    companion object {
        /** Progreso de un libro → change `place`. `body` = `encodeProgress(entry)` entero. */
        fun fromProgress(ref: BookRef, entry: ReadingProgress): SyncChange =
            SyncChange(
                library = ref.library,
                hash = ref.hash,
                title = ref.title,
                kind = "place",
                id = "",
                body = ReadingJsonCodec.encodeProgress(entry),
                changedAt = IsoDateTime.formatEpochMillis(entry.updatedAt),
            )

        /** Una nota editada o recién creada → change `note` snapshot. `note.id` es la clave. */
        fun fromNote(ref: BookRef, note: ReadingNote): SyncChange =
            SyncChange(
                library = ref.library,
                hash = ref.hash,
                title = ref.title,
                kind = "note",
                id = note.id,
                body = ReadingJsonCodec.encodeNote(note),
                changedAt = IsoDateTime.formatEpochMillis(note.updatedAt),
            )

        /** Un borrado de nota → change `note` tombstone, sin `body`. */
        fun fromNoteRef(ref: BookRef, id: String, changedAt: Long): SyncChange =
            SyncChange(
                library = ref.library,
                hash = ref.hash,
                title = ref.title,
                kind = "note",
                id = id,
                body = null,
                changedAt = IsoDateTime.formatEpochMillis(changedAt),
            )

        /** Identidad del pseudo-libro del vocabulario. */
        val vocabularyKey: BookRef = BookRef("Vocabulary", "vocabulary-words", "")

        /** Una palabra añadida o editada → change `word` snapshot. `body` = `encodeWord(word)`; `id` = `word.id`. */
        fun fromWord(word: VocabularyWord): SyncChange =
            SyncChange(
                library = vocabularyKey.library,
                hash = vocabularyKey.hash,
                title = vocabularyKey.title,
                kind = "word",
                id = word.id,
                body = ReadingJsonCodec.encodeWord(word),
                changedAt = IsoDateTime.formatEpochMillis(word.effectiveChangedAt),
            )

        /** Un borrado de palabra → change `word` tombstone (`body = {removed, word, language}`). `id` = `removal.id`. */
        fun fromRemoval(removal: VocabularyRemoval): SyncChange {
            // Word tombstones, unlike note tombstones, keep a non-null body, so the "removed" flag
            // is what tells them apart from a word snapshot.
            val body = buildJsonObject {
                put("removed", true)
                put("word", removal.word)
                // A missing language leaves the key out entirely instead of writing JSON null, so
                // this body has either two or three keys.
                removal.language?.let { put("language", it) }
            }
            return SyncChange(
                library = vocabularyKey.library,
                hash = vocabularyKey.hash,
                title = vocabularyKey.title,
                kind = "word",
                id = removal.id,
                body = body,
                changedAt = IsoDateTime.formatEpochMillis(removal.timestamp),
            )
        }
    }
}
