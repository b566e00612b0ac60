package com.garrelia.core.readers

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Holds the offline quiz banks downloaded to this device and the quiz activity recorded while
 * offline.
 *
 * While a user is selected, it writes the recorded activity to a file after every change, so it
 * survives a crash or a reboot. There is one activity file per signed-in user —
 * {@code plays-&lt;n&gt;.json}, picked by {@link setPeriodNumber}; with no file yet, or none
 * selected, the activity starts empty.
 */
class OfflineQuizStore(private val folder: File) {
    private val json = ReadersClient.json

    @Serializable
    data class Held(
        val edition: String,
        val language: String,
        val version: String,
        val questions: Int,
    )

    var log = OfflineQuizLog()
        private set

    var books: Map<String, Held> = emptyMap()
        private set

    private val syncing = AtomicBoolean(false)

    private val booksFile = File(folder, "banks.json")
    private val booksSerializer = MapSerializer(String.serializer(), Held.serializer())

    /** The signed-in user's number, which picks the activity file, or null when none is selected. */
    private var periodNumber: Int? = null

    init {
        folder.mkdirs()
        // A missing or unreadable index leaves books empty.
        runCatching { json.decodeFromString(booksSerializer, booksFile.readText()) }
            .onSuccess { books = it }
    }

    // ---- banks ----

    private fun heldFile(key: String) = File(folder, "bank-$key.json")

    private fun logFile(number: Int) = File(folder, "plays-$number.json")

    /** Selects the user whose activity file is read and written, loading what it holds. */
    @Synchronized
    fun setPeriodNumber(number: Int?) {
        // Reselecting the same user keeps the in-memory log rather than reloading it from disk.
        if (number == periodNumber) return
        periodNumber = number
        if (number != null) {
            val loaded = runCatching {
                json.decodeFromString(OfflineQuizLog.serializer(), logFile(number).readText())
            }.getOrNull()
            // A missing or unreadable file, like a null number, leaves an empty log.
            if (loaded != null) {
                log = loaded
                return
            }
        }
        log = OfflineQuizLog()
    }

    /** The languages held for one edition, sorted. */
    fun languagesFor(edition: String): List<String> =
        books.values.filter { it.edition == edition }.map { it.language }.sorted()

    /** One downloaded bank, or null when it isn't held. */
    fun loadPack(edition: String, language: String): QuizPack? =
        runCatching { json.decodeFromString(QuizPack.serializer(), heldFile(keyFor(edition, language)).readText()) }.getOrNull()

    /** Saves a downloaded bank. A file is only recorded as held once it has been written in full. */
    fun savePack(pack: QuizPack) {
        val key = keyFor(pack.edition, pack.language)
        // The index is only updated after the bank file is written, so a failed write leaves books
        // unchanged.
        if (!writeAtomically(heldFile(key), json.encodeToString(QuizPack.serializer(), pack))) return
        books = books + (key to Held(pack.edition, pack.language,
            pack.version, pack.questions.size))
        writeAtomically(booksFile, json.encodeToString(booksSerializer, books))
    }

    /** Deletes a downloaded bank from this device. */
    fun deletePack(edition: String, language: String) {
        val key = keyFor(edition, language)
        heldFile(key).delete()
        books = books - key
        writeAtomically(booksFile, json.encodeToString(booksSerializer, books))
    }

    /** Writes to a temporary file beside the real one and moves it into place, so a file is never
     *  left half-written — a crash mid-write can't lose what was saved before. Reports whether it
     *  reached disk. */
    private fun writeAtomically(target: File, text: String): Boolean = runCatching {
        val temporary = File(target.path + ".tmp")
        temporary.writeText(text)
        // If the rename fails, copies over the target and removes the temporary file.
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
        true
    }.getOrDefault(false)

    /** Uploads the recorded offline activity in batches of up to 200, dropping what the server
     *  acknowledges, and returns the latest activity it reported. One upload runs at a time; returns
     *  null when one is already running. */
    suspend fun flushLog(client: ReadersClient): QuizActivity? {
        // compareAndSet lets only one caller past until the finally block clears the flag, so a
        // second concurrent flush returns null at once.
        if (!syncing.compareAndSet(false, true)) return null
        try {
            var recent: QuizActivity? = null
            while (log.plays.isNotEmpty()) {
                val reply = runCatching { QuizApi.postOfflineQuizPlays(client, log.plays.take(200)) }.getOrNull()
                // Stops on a failed request or an empty acknowledgement; otherwise the same batch
                // would be resent forever.
                if (reply == null || reply.results.isEmpty()) break
                val before = log.plays.size
                updateLog { it.withoutResults(reply.results) }
                // Keeps the earlier activity when a reply carries none.
                recent = reply.activity ?: recent
                // Stops when the reply removed nothing from the log.
                if (log.plays.size >= before) break
            }
            return recent
        } finally {
            syncing.set(false)
        }
    }

    /** Downloads every held bank again, saving each one that arrives. */
    suspend fun refreshPacks(client: ReadersClient) {
        // Iterates the map as it stood at the start; savePack swaps in a new map without
        // disturbing this loop.
        for (held in books.values) {
            val pack = runCatching {
                QuizApi.fetchQuizPack(client, held.edition, held.language, held.version)
            }.getOrNull()
            if (pack != null) {
                savePack(pack)
            }
        }
    }

    /** Changes the recorded activity and, while a user is selected, writes it to that user's file. */
    @Synchronized
    fun updateLog(action: (OfflineQuizLog) -> OfflineQuizLog) {
        log = action(log)
        // With no user selected, changes stay in memory only.
        val number = periodNumber ?: return
        writeAtomically(logFile(number), json.encodeToString(OfflineQuizLog.serializer(), log))
    }

    companion object {
        /**
         * For example, edition "b" and language "fr" give "b-fr".
         */
        fun keyFor(edition: String, language: String): String = "$edition-$language"
    }
}
