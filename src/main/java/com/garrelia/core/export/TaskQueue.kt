package com.garrelia.core.export

import com.garrelia.core.localization.Localizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * A queue of running operations. An operation is only shown once it has run longer than
 * its show delay; a shown one stays visible for a moment after it ends.
 */
class TaskQueue(
    private val scope: CoroutineScope,
    /** Turns a failure into the text shown for it. */
    private val describe: (Throwable) -> String,
) {
    private val _items = MutableStateFlow<List<ProgressTask>>(emptyList())
    /** Current lines. */
    val items: StateFlow<List<ProgressTask>> = _items

    private val _current = MutableStateFlow<ProgressTask?>(null)
    /** The line shown right now, or null. */
    val current: StateFlow<ProgressTask?> = _current

    private var job: Job? = null

    /**
     * Registers an operation and runs [block] in a [ProgressContext]. Progress and status text
     * reported there are copied to the task every 250 ms.
     */
    suspend fun <T> run(
        title: String,
        stoppable: Boolean = false,
        showDelayMs: Long = 1000,
        keepForMs: Long = 10000,
        block: suspend (ProgressTask) -> T,
    ): T {
        val task = ProgressTask(title, stoppable)
        val scoped = ProgressContext()
        // The task is listed before the block starts, so it appears in items even while it is
        // hidden from current.
        _items.value = _items.value + task
        // Set by the timer once the show delay passes; finish reads it to decide whether a
        // successful task is dropped without being shown.
        var shown = false
        return coroutineScope {
            val timer = launch {
                delay(showDelayMs)
                shown = true
                if (task.isFinished) return@launch
                // Still running after the delay: show it.
                _current.value = task
                delay(keepForMs)
                // Only hides an unfinished task that is still current; a finished task is hidden
                // by the timer in finish.
                if (_current.value === task && !task.isFinished)
                    _current.value = null
            }
            val poll = launch {
                while (isActive) {
                    // max keeps progress from moving backwards: reports of 0.6 then 0.4 leave it
                    // at 0.6.
                    scoped.fraction?.let { task.progress = max(task.progress, it) }
                    scoped.describeWork()?.let { task.status = it }
                    delay(250)
                }
            }
            try {
                // finish must cancel timer and poll before the scope can return, because
                // coroutineScope waits for its children and the poll loop never ends by itself.
                withContext(scoped) { block(task) }.also { finish(timer, poll, task, shown, null) }
            } catch (t: Throwable) {
                finish(timer, poll, task, shown, t)
                // The failure is recorded on the task and then passed on unchanged, cancellation
                // included.
                throw t
            }
        }
    }

    /** Inserts a line at the top. */
    fun prepend(task: ProgressTask) {
        _items.value = listOf(task) + _items.value
    }

    /** Removes a line, when it has finished. */
    fun remove(task: ProgressTask) {
        // A running task is left in place, so its operation keeps its line.
        if (!task.isFinished) return
        _items.value = _items.value.filterNot { it === task }
        // Hide it if it is the line shown right now.
        if (_current.value === task) _current.value = null
    }

    /** Hides the line shown right now. */
    fun clear() {
        _current.value = null
    }

    /** Removes all finished lines at once. Running work keeps its line. */
    fun removeFinished() {
        _items.value = _items.value.filterNot { it.isFinished }
        if (_current.value?.isFinished == true) _current.value = null
    }

    /**
     * Ends the line.
     *
     * Successful work that was never shown is removed at once. Anything else is shown
     * as [current] for a few seconds and stays in [items].
     */
    private fun finish(timer: Job, poll: Job, task: ProgressTask, shown: Boolean, error: Throwable?) {
        timer.cancel()
        poll.cancel()
        if (error != null) {
            task.problems = task.problems + describe(error)
            // A task that does not leave a summary does not stay empty in the display.
            if (task.summary.isEmpty()) task.summary = Localizer.localize("Not finished.")
        } else {
            task.progress = 1.0
            if (task.summary.isEmpty()) task.summary = Localizer.localize("Done.")
        }
        task.isFinished = true
        if (error == null && !shown) {
            _items.value = _items.value.filterNot { it === task }
            return
        }
        // Failures stay visible longer.
        _current.value = task
        task.stopped = true
        // Only one hide timer runs at a time; a newer finish replaces the pending one.
        job?.cancel()
        job = scope.launch {
            // A failure stays 8 s as current, a success 4 s.
            delay(if (error != null) 8000 else 4000)
            if (_current.value === task) _current.value = null
        }
    }
}
