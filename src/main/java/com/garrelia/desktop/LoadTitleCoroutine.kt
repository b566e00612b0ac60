/*
 * Runs NotesExporter.exportMarkdownFile on the held AppState and returns its String result.
 */
package com.garrelia.desktop

internal class LoadTitleCoroutine(
    private val state: AppState,
) {
    suspend fun runSuspend(): String = NotesExporter.exportMarkdownFile(state)
}
