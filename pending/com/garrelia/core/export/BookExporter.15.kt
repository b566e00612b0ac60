package com.garrelia.core.export

import com.garrelia.core.client.BookSyncManager
import com.garrelia.core.client.ServerSession
import com.garrelia.core.client.errors.NotConnectedException
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.util.Locale

class BookExporter(private val context: ExportContext) {

    /** Reads the whole file off the main thread. */
    private suspend fun readFileBytes(file: File): ByteArray =
        withContext(Dispatchers.IO) { file.readBytes() }

    private fun firstOf(triple: Triple<String, Int, Int>): CharSequence = triple.first

    companion object {

        /**
         * Writes a new title and authors for [record] to the server, then reloads the record.
         * Authors are given as one string joined with " & ".
         * Falls back to a local copy with the new values when the reload returns nothing.
         */
        suspend fun updateTitleAndAuthors(
            record: BookRecord,
            session: ServerSession,
            title: String,
            authors: String
        ): BookRecord {
            // Checked before any server call, so a record without a server id changes nothing.
            val bookId = record.calibreId
                ?: throw NotConnectedException(Localizer.localize("Not connected to a server."))
            val editApi = session.editApi
            if (editApi != null) {
                // Empty parts are dropped, so "A & & B" sends ["A", "B"].
                val authorList = authors.split(" & ").map { it.trim() }.filter { it.isNotEmpty() }
                editApi.setFields(
                    bookId,
                    session.libraryId,
                    JsonObject(
                        mapOf(
                            "title" to JsonPrimitive(title),
                            "authors" to JsonArray(authorList.map { JsonPrimitive(it) })
                        )
                    )
                )
            } else {
                // No edit API: change the metadata object and upload it.
                val metadata = session.metadataClient.getMetadata(bookId)
                metadata.title = title
                // This path stores the joined string as given, without splitting.
                metadata.authors = authors
                session.metadataClient.updateMetadata(metadata, bookId)
            }
            return BookSyncManager.fetchBook(record, session)
                ?: record.copy(title = title, authors = authors.split(" & ").map { it.trim() })
        }

        /**
         * Pairs each file with its path in the export. [baseName] gets a " (n)" suffix while
         * its lower-case form is already in [usedNames]; the chosen name is then added there.
         */
        fun buildFileNames(
            baseName: String,
            files: List<File>,
            layout: ExportLayout,
            usedNames: MutableSet<String>
        ): List<Pair<File, String>> {
            var name = baseName
            var counter = 2
            // Names are compared in lower case with Locale.ROOT, so "dune" blocks "Dune". With
            // "dune" and "dune (2)" used, "Dune" becomes "Dune (3)".
            while (usedNames.contains(name.lowercase(Locale.ROOT))) {
                name = "$baseName ($counter)"
                counter++
            }
            // Recording the chosen name makes later calls sharing this set pick another one.
            usedNames.add(name.lowercase(Locale.ROOT))
            return files.map { file ->
                if (layout != ExportLayout.files) {
                    file to "$name/${file.name}"
                } else {
                    // In the flat layout, cover and OPF are renamed to the book name so several
                    // books can share one folder.
                    when (file.name) {
                        "cover.jpg" -> file to "$name.jpg"
                        "metadata.opf" -> file to "$name.opf"
                        else -> file to if (file.name.startsWith(name)) file.name else "$name ${file.name}"
                    }
                }
            }
        }
    }
}
