/*
 * Passes the held AppState and ImportRequest to syncBookNotes when runSuspend is called.
 */
package com.garrelia.desktop

internal class NotesActionCoroutine(
    private val state: AppState,
    private val request: ImportRequest,
) {
    suspend fun runSuspend() {
        syncBookNotes(state, request)
    }
}
