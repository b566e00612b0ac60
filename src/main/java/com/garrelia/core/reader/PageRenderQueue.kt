package com.garrelia.core.reader

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The render queue of a page view: renders pages one at a time on a background worker, so a
 * document is never used by two renders at once. The job queued last runs first (the page in
 * view is queued last); jobs still waiting can be dropped through [jobs].
 */
class PageRenderQueue(scope: CoroutineScope) {
    /** A job waiting to run, under its [key] (a page index, or a name such as "tile"). */
    class Job internal constructor(
        val key: Any?,
        internal val block: () -> Any?,
        internal val onDone: (Any?) -> Unit,
        internal val result: CompletableDeferred<Any?>,
    )

    /** The jobs waiting to run. */
    class Jobs internal constructor() {
        private val waiting = ArrayList<Job>()

        /** Keeps only the jobs [keep] accepts; a dropped job's waiter gets null. */
        fun retain(keep: (Job) -> Boolean) {
            val dropped = synchronized(this) {
                val gone = waiting.filterNot(keep)
                waiting.removeAll(gone.toSet())
                gone
            }
            dropped.forEach { it.result.complete(null) }
        }

        /** Whether a job under [key] is waiting. */
        operator fun contains(key: Any?): Boolean = synchronized(this) { waiting.any { it.key == key } }

        internal fun push(job: Job) = synchronized(this) { waiting.add(job) }

        internal fun remove(job: Job) = synchronized(this) { waiting.remove(job) }

        internal fun takeNewest(): Job? = synchronized(this) { waiting.removeLastOrNull() }
    }

    val jobs = Jobs()

    private val wake = Channel<Unit>(Channel.UNLIMITED)

    /** Run once the worker has stopped, set by [dispose]. */
    @Volatile
    private var onIdle: (() -> Unit)? = null

    /** Set once the worker has stopped, by [dispose] or by the end of its scope. */
    private var stopped = false

    init {
        // The worker lives as long as [scope] or until [dispose]; one job at a time.
        val worker = scope.launch(Dispatchers.IO) {
            for (signal in wake) {
                while (true) {
                    val job = jobs.takeNewest() ?: break
                    // A failed render gives null, like a dropped one.
                    val value = runCatching { job.block() }.getOrNull()
                    runCatching { job.onDone(value) }
                    job.result.complete(value)
                }
            }
        }
        // Also when the scope ends before the worker ever ran.
        worker.invokeOnCompletion {
            jobs.retain { false }
            val idle = synchronized(this@PageRenderQueue) {
                stopped = true
                onIdle.also { onIdle = null }
            }
            idle?.let { runCatching(it) }
        }
    }

    /** Queues [block] under [key]; [onDone] gets its result on the worker once it has run. */
    fun enqueue(key: Any?, block: () -> Any?, onDone: (Any?) -> Unit) {
        jobs.push(Job(key, block, onDone, CompletableDeferred()))
        wake.trySend(Unit)
    }

    /**
     * Queues [block] under [key] and waits for its result: null when it failed or was dropped.
     * A waiter that is cancelled takes its job off the queue.
     */
    suspend fun <T> await(key: Any?, block: () -> T?): T? {
        val job = Job(key, block, {}, CompletableDeferred())
        jobs.push(job)
        wake.trySend(Unit)
        try {
            @Suppress("UNCHECKED_CAST")
            return job.result.await() as T?
        } catch (e: CancellationException) {
            jobs.remove(job)
            throw e
        }
    }

    /**
     * Stops the queue: waiting jobs are dropped, and [onIdle] runs once the job being rendered
     * (if any) has finished, so the document can be closed safely there.
     */
    fun dispose(onIdle: () -> Unit) {
        // A worker that has already stopped (its scope ended first) runs [onIdle] here.
        val runNow = synchronized(this) {
            if (!stopped) this.onIdle = onIdle
            stopped
        }
        jobs.retain { false }
        wake.close()
        if (runNow) runCatching(onIdle)
    }
}
