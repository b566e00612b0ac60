@file:JvmName("ChatAttachmentsKt")

package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.ReadersAttachment
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.SharedBookMatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.nio.file.Files

// Sends a whole book, optionally with its notes, as a chat message.
// Returns null when the server reports that there is no space left, after calling onNoSpace.
suspend fun sendWholeBook(
   state: AppState,
   selection: BookSelection,
   target: MessageTarget,
   onNoSpace: () -> Unit,
   onProgress: (Double) -> Unit
): ReadersMessage? {
   try {
      // Use the local copy of each book file, downloading the ones that are missing.
      val files = selection.files().map { bookFile ->
         state.localFile(selection.record(), bookFile)
            ?: state.downloadFile(selection.record(), bookFile)
            ?: throw IOException(Localizer.localize("Not connected to its server."))
      }
      val names = selection.files().joinToString(", ", transform = ::bookName)
      // Notes are exported only when requested and the record has some.
      val noteFile = if (selection.includeNotes() && state.notes(selection.record()).isNotEmpty()) {
         withContext(Dispatchers.IO) {
            // A failed notes export yields null, so the book is still sent without its notes.
            runCatching {
               val dir = Files.createTempDirectory("notes").toFile()
               val file = File(dir, notesExportName(selection.record()))
               val export = exportNotes(state, selection.record(), state.notes(selection.record()), true)
               file.writeBytes(export.bytes())
               file
            }.getOrNull()
         }
      } else {
         null
      }
      // This try begins after the export, so the temporary directory is removed whether sending
      // succeeds or throws.
      try {
         val client = state.readersService().client()
         // The attachment takes the first file's name; an empty selection throws here.
         val name = files.first().name
         val matcher = SharedBookMatcher.DEFAULT
         val record = selection.record()
         val cover = fetchScaledCover(state, selection.record())
         val book = matcher.sharedBook(record, cover, names)
         val attachment = ReadersAttachment(name, sharedBook = book)
         // The notes file, when present, follows the book files.
         return client.send("bookfile", attachment, files + listOfNotNull(noteFile), "", target, onProgress)
      } finally {
         // The notes export lives in its own temporary directory.
         noteFile?.parentFile?.deleteRecursively()
      }
   } catch (e: ApiException) {
      // Only the "no_space" error is handled; any other ApiException reaches the caller unchanged.
      if (e.errorCode() != "no_space") {
         throw e
      }
      onNoSpace()
      return null
   }
}
