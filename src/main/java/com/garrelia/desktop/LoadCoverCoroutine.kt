/*
 * Runs NotesExporter.exportNotesFile on the held AppState and returns its String result.
 */
package com.garrelia.desktop

internal class LoadCoverCoroutine(
    private val state: AppState,
) {
    suspend fun runSuspend(): String = NotesExporter.exportNotesFile(state)
}
