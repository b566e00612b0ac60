/*
 * Runs NotesExporter.exportMarkdown on the held AppState and returns its String result.
 */
package com.garrelia.desktop

internal class LoadDefaultCoroutine(
    private val state: AppState,
) {
    suspend fun runSuspend(): String = NotesExporter.exportMarkdown(state)
}
