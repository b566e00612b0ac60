/*
 * Runs NotesExporter.exportObsidian on the held AppState and returns its String result.
 */
package com.garrelia.desktop

internal class LoadAuthorCoroutine(
    private val state: AppState,
) {
    suspend fun runSuspend(): String = NotesExporter.exportObsidian(state)
}
