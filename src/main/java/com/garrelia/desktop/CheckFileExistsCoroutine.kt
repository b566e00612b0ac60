/*
 * Resolves the session's replica file, checks it on the IO dispatcher and passes the boolean
 * result to PagesReaderUi.setLoading with the shared state.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.PdfPasswordManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CheckFileExistsCoroutine(val shouldCheck:Boolean, val session:BookSession, val state:androidx.compose.runtime.MutableState<Boolean>) {
    suspend fun invoke() {
        if (!shouldCheck) return
        val f = PdfPasswordManager.replicaFile(session.localFile, session.file.formatName)
        // withContext resumes on the caller's dispatcher, so the state is updated only after the
        // file work has finished.
        val exists = withContext(Dispatchers.IO) { CheckFileExistsWork(f,session).invoke() }
        PagesReaderUi.setLoading(state, exists)
    }
}
