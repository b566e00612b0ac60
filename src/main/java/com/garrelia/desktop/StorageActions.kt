/*
 * Connects the storage screen's Compose buttons to background work by launching coroutines in a
 * caller-supplied scope. The buttons and launched actions share state only through the
 * MutableState and MutableIntState holders passed in, so UI that reads those holders sees every
 * change. Clearing a category closes its dialog first and then launches the clear. Acting on a
 * server task cancels it, reloads the task list and reports failures in two separate holders:
 * reload errors in one, and cancel errors as status text.
 */
package com.garrelia.desktop

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garrelia.core.client.ServerTask
import com.garrelia.core.localization.Localizer
import com.garrelia.core.store.CacheStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/** Removes one cached item, then counts one more change (CountingStepAction.kt). */
internal class CountingStepAction(
    private val app: AppState,
    private val item: CacheStore.CacheItem,
    private val category: CacheStore.CacheCategory,
    private val state: MutableIntState,
) {
    /**
     * Forwards the held values to the runSuspend overload that takes these four arguments; the
     * argument list selects that function, not this member.
     */
    suspend fun runSuspend(coroutineScope: CoroutineScope): Unit = runSuspend(app, item, category, state)
}

/** Clears one category, then counts one more change (CountingClearAction.kt). */
internal class CountingClearAction(
    private val app: AppState,
    private val category: CacheStore.CacheCategory,
    private val state: MutableIntState,
) {
    /**
     * Delegates in the same way to the three-argument runSuspend overload.
     */
    suspend fun runSuspend(coroutineScope: CoroutineScope): Unit = runSuspend(app, category, state)
}

/**
 * Cancels one server task and then refreshes the shared task list, writing into the holders it was
 * built with.
 */
internal class CatalogLoader(
    private val session: LibrarySession,
    private val task: ServerTask,
    private val tasksState: MutableState<List<ServerTask>>,
    private val statusState: MutableState<String?>,
    private val loadErrorState: MutableState<String?>,
) {
    suspend fun runSuspend(coroutineScope: CoroutineScope) {
        try {
            // The cancel runs before the reload so the refreshed list reflects it; if cancelTask
            // throws, the reload is skipped and the error becomes status text.
            session.catalogClient.cancelTask(task.id)
            session.loadStorageList(tasksState, loadErrorState)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation stops the job instead of being shown as a status
            // message.
            throw e
        } catch (e: Exception) {
            // Only cancel failures reach here, because loadStorageList catches its own exceptions
            // into the load-error holder.
            statusState.setStatusText(e.message ?: e.toString())
        }
    }
}

/**
 * Accessors over Compose snapshot state; any write through them is seen by composables reading the
 * same holder.
 */
private fun MutableIntState.readIntValue(): Int {
    return intValue
}

private fun MutableIntState.writeIntValue(newValue: Int) {
    intValue = newValue
}

private fun MutableState<Boolean>.getFlag(): Boolean {
    return value
}

private fun MutableState<Boolean>.setFlag(flag: Boolean) {
    value = flag
}

private fun MutableState<Boolean>.showDialog() {
    setFlag(true)
}


private fun countingStep(
    coroutineScope: CoroutineScope,
    app: AppState,
    item: CacheStore.CacheItem,
    category: CacheStore.CacheCategory,
    state: MutableIntState
) {
    // Each call starts a new coroutine in the given scope, so the work outlives the click but
    // stops if that scope is cancelled.
    coroutineScope.launch { CountingStepAction(app, item, category, state).runSuspend(this) }
}

private fun resetAndCountStep(
    coroutineScope: CoroutineScope,
    dialogState: MutableState<Boolean>,
    app: AppState,
    category: CacheStore.CacheCategory,
    countState: MutableIntState
) {
    // The dialog is closed before the work is launched, so it dismisses at once rather than
    // waiting for the clearing.
    dialogState.setFlag(false)
    coroutineScope.launch { CountingClearAction(app, category, countState).runSuspend(this) }
}

@Composable
private fun countingStepButton(
    coroutineScope: CoroutineScope,
    app: AppState,
    category: CacheStore.CacheCategory,
    dialogState: MutableState<Boolean>,
    countState: MutableIntState
) {
    // Delete closes the dialog and launches the category clear through resetAndCountStep.
    TextButton(
        onClick = { resetAndCountStep(coroutineScope, dialogState, app, category, countState) },
        content = { Text(Localizer.localize("Delete")) }
    )
}

@Composable
private fun closeDialogButton(dialogState: MutableState<Boolean>) {
    // Cancel only closes the dialog; nothing is launched.
    TextButton(
        onClick = { dialogState.hideDialog() },
        content = { Text(Localizer.localize("Cancel")) }
    )
}

@Composable
private fun deleteConfirmText(category: CacheStore.CacheCategory) {
    // The escaped \$ stops Kotlin treating it as a template, so the localizer receives the %1
    // placeholder literally and fills it with category.label.
    Text(Localizer.localize("Delete %1\$@?", category.label))
}

@Composable
private fun categoryDescriptionText(category: CacheStore.CacheCategory) {
    Text(category.description)
}

private fun MutableState<List<ServerTask>>.getTaskList(): List<ServerTask> {
    return value
}

private fun MutableState<List<ServerTask>>.setTaskList(list: List<ServerTask>) {
    value = list
}

private fun MutableState<String?>.getErrorMessage(): String? {
    return value
}

private fun MutableState<String?>.setErrorMessage(str: String?) {
    value = str
}

private fun MutableState<String?>.getStatusText(): String? {
    return value
}

private fun MutableState<String?>.setStatusText(str: String?) {
    value = str
}

// Fetches the server's tasks into the list in reverse order; a failure is kept as the error message.
private suspend fun LibrarySession.loadStorageList(
    tasksState: MutableState<List<ServerTask>>,
    errorState: MutableState<String?>
) {
    try {
        val fetchTasks = catalogClient.fetchTasks()
        // Reversed before storing: a fetched [a, b, c] is shown as [c, b, a].
        tasksState.setTaskList(
            fetchTasks.reversed()
        )
        // A successful load clears any earlier error so a stale message does not stay visible.
        errorState.setErrorMessage(null)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // With no message, toString falls back to the exception's class name, so the error text is
        // never null.
        val message = e.message ?: e.toString()
        errorState.setErrorMessage(message)
    }
}

private fun launchTaskAction(
    coroutineScope: CoroutineScope,
    session: LibrarySession,
    task: ServerTask,
    tasksState: MutableState<List<ServerTask>>,
    statusState: MutableState<String?>,
    loadErrorState: MutableState<String?>
) {
    coroutineScope.launch {
        // The loader gets this coroutine's scope, though the work runs entirely inside this
        // launch.
        CatalogLoader(session, task, tasksState, statusState, loadErrorState).runSuspend(this)
    }
}

private fun ServerTask.toFraction(): Float {
    // toFloat does no clamping, so a fraction outside 0..1 passes through unchanged.
    return progressFraction.toFloat()
}

private fun MutableState<String?>.clearStatusText() {
    setStatusText(null)
}

@Composable
private fun clearStatusButton(statusState: MutableState<String?>) {
    TextButton(
        onClick = { statusState.clearStatusText() },
        content = { Text(Localizer.localize("OK")) }
    )
}

@Composable
private fun showStatusText(str: String) {
    Text(str)
}
