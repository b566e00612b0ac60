package com.garrelia.core.assistant

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * What the reading helpers have already worked out for one book: part digests and condensed
 * summaries, kept in one JSON file under [dir] named after a hash of [book], so that a later run
 * does not ask the model again.
 */
class AssistantNotes(dir: File, book: String) {
    @Serializable
    private data class Kept(
        val digests: Map<String, PartDigest> = emptyMap(),
        val summaries: Map<String, String> = emptyMap(),
    )

    private val file = File(dir, hashOf(book) + ".json")
    private val json = Json { ignoreUnknownKeys = true }

    /** Read once; a missing or unreadable file starts empty. */
    private var kept: Kept = runCatching { json.decodeFromString(Kept.serializer(), file.readText()) }
        .getOrDefault(Kept())

    @Synchronized
    fun digestFor(key: String): PartDigest? = kept.digests[key]

    @Synchronized
    fun saveDigest(digest: PartDigest, key: String) {
        kept = kept.copy(digests = kept.digests + (key to digest))
        write()
    }

    @Synchronized
    fun summaryFor(key: String): String? = kept.summaries[key]

    @Synchronized
    fun saveSummary(text: String, key: String) {
        kept = kept.copy(summaries = kept.summaries + (key to text))
        write()
    }

    /** Write failures are dropped: the notes then hold in memory only. */
    private fun write() {
        runCatching {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp")
            temp.writeText(json.encodeToString(Kept.serializer(), kept))
            if (!temp.renameTo(file)) {
                file.writeText(temp.readText())
                temp.delete()
            }
        }
    }

    companion object {
        /** SHA-256 of [text] in lowercase hex. */
        fun hashOf(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }

        /** A short stand-in for [text] inside a longer key: the first 16 hex digits of its hash. */
        fun keyPart(text: String): String = hashOf(text).take(16)
    }
}
