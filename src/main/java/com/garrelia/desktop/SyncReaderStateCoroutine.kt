package com.garrelia.desktop

internal class SyncReaderStateCoroutine(val libraryController: LibraryController,val session:BookSession,val state:androidx.compose.runtime.MutableState<Boolean>) {
    suspend fun invoke(){
        // The source is the book's key (the key a shared link names its book by) while on and null
        // when off; pending items flush only when off.
        libraryController.sharedLinks.currentSource = if (PagesReaderUi.isOn(state)) session.book.key else null
        if (!PagesReaderUi.isOn(state)) libraryController.sharedLinks.readerHost.flushPending()
    }
}
