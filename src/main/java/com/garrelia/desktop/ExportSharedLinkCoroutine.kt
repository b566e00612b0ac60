package com.garrelia.desktop

import com.garrelia.core.readers.SharedLink

// Only offline sessions with a shared link are handed to the reader host.
internal class ExportSharedLinkCoroutine(val sharedLink:SharedLink?,val session:BookSession,val libraryController:LibraryController) {
    suspend fun invoke(){
        val link = sharedLink ?: return
        // The exported file name is the book name plus ".pdf", so "Dune" becomes "Dune.pdf".
        if (!session.online) libraryController.sharedLinks.readerHost.serveFile(link.doc, session.localFile, session.book.title+".pdf")
    }
}
