/*
 * Shows the active connection's server tasks as a list that is polled repeatedly, and lets
 * running, cancellable tasks be cancelled. ServerTasksSection keeps three Compose states: the
 * fetched list, a fetch error and a cancel status message. A keyed LaunchedEffect calls
 * loadLibraryEntries in a loop to refresh the list and the error. Cancel clicks pass the same
 * three states to cancelTask on the composition's coroutine scope. The private extensions at the
 * end give ServerTask the property names that the layout reads.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garrelia.core.client.ServerTask
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/**
 * Lists the tasks of the active server connection, polled every 3 seconds. Running tasks show
 * their progress, cancellable running tasks get a cancel button, and a message left by a cancel
 * attempt is shown in a dialog. Nothing is shown without an active connection or when the
 * connection is a device connection.
 */
@Composable
fun ServerTasksSection() {
    val appState = LocalAppState.current
    val scope = rememberCoroutineScope()
    // Without a connection, or with a device connection, the function returns before it creates
    // any state or starts the polling effect, so nothing is drawn or fetched.
    val conn = appState.activeConnection ?: return
    if (conn.isDeviceConnected) return

    // Null means no fetch has succeeded yet, and the list then renders as empty.
    val taskS = remember { mutableStateOf<List<ServerTask>?>(null) }
    val errorS = remember { mutableStateOf<String?>(null) }
    val statusS = remember { mutableStateOf<String?>(null) }

    // Reload the task list, then wait 3 seconds before the next poll.
    LaunchedEffect(conn) {
        while (true) {
            // A failed fetch leaves the previous list in place and only sets the error.
            loadLibraryEntries(conn, taskS, errorS)
            delay(3_000)
        }
    }

    // The error line sits above the list and disappears after a later fetch succeeds, because
    // loadLibraryEntries resets it to null.
    errorS.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    for (task in taskS.value ?: emptyList()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(task.message, modifier = Modifier.weight(1f))
                // Only running tasks that can be cancelled get a cancel button.
                if (task.cancellable && task.running) {
                    // The click launches in the remembered scope, so cancelTask runs outside
                    // composition and receives the same states that the poll and the dialog read.
                    TextButton(onClick = { scope.launch { cancelTask(conn, task, taskS, errorS, statusS) } }) {
                        Text(StorageStrings.cancel_option)
                    }
                }
            }
            if (task.running) {
                LinearProgressIndicator(
                    progress = { task.progressFraction.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Text(
                    task.status,
                    style = MaterialTheme.typography.bodySmall,
                    color = when {
                        // Order matters here: failed is tested first, so a task that is still
                        // running but already has error text is drawn in the error colour, not
                        // orange.
                        task.failed -> MaterialTheme.colorScheme.error
                        task.running -> Color(0xFFFF9500)                 // orange
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                if (task.running) {
                    Text(
                        task.progressText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The weighted spacer takes the leftover width, which pushes the summary to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    task.summary,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // An empty error string is skipped, matching how failed treats it.
            task.error?.takeIf { it.isNotEmpty() }?.let { err ->
                Text(
                    err,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        HorizontalDivider()
    }

    // The dialog stays open while statusS holds a message; dismissing it or pressing OK sets it to
    // null, which closes it.
    statusS.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { statusS.value = null },
            confirmButton = {
                TextButton(onClick = { statusS.value = null }) {
                    Text("OK")
                }
            },
            title = { Text(StorageStrings.could_not_cancel_task_lambda) },
            text = { Text(msg, style = MaterialTheme.typography.bodySmall) },
        )
    }
}

/** Reads the connection's task list into [tasks]; a failure's message goes to [error]. */
internal suspend fun loadLibraryEntries(session: LibrarySession, tasks: MutableState<List<ServerTask>?>, error: MutableState<String?>) {
    try {
        tasks.value = session.catalogClient.fetchTasks()
        error.value = null
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation working: when the polling effect is cancelled,
        // the fetch stops instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        // If errorMessage gives an empty string, the exception's toString is used instead, so the
        // line still names the exception class.
        error.value = e.errorMessage().ifEmpty { e.toString() }
    }
}

// The task's state under the names the list reads it by.
private val ServerTask.running: Boolean get() = isRunning
private val ServerTask.cancellable: Boolean get() = isCancellable
/**
 * A task counts as failed only when its error is non-null and non-empty.
 */
private val ServerTask.failed: Boolean get() = !error.isNullOrEmpty()
private val ServerTask.progressText: String get() = progress
