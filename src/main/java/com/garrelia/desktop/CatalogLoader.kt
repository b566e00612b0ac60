package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.client.ServerTask

/** Cancels the task, then reloads the task list; any failure is reported in [error]. */
internal suspend fun cancelTask(session: LibrarySession, task: ServerTask, tasks: MutableState<List<ServerTask>?>, status: MutableState<String?>, error: MutableState<String?>
) {
    // If cancelTask throws, the list is not reloaded; a null message falls back to the exception's
    // text.
    try { session.catalogClient.cancelTask(task.id)
        loadLibraryEntries(session, tasks, status)
    } catch (e: Exception) {
        error.value = e.message ?: "$e"
    }
}
