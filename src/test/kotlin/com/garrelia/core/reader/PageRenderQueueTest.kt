/*
 * Tests PageRenderQueue, whose worker in the given scope runs one job at a time, the most recently
 * queued first. hold occupies the worker so that a test can queue several jobs before any of them
 * runs, then release them all together. The tests check a failing render, jobs dropped from jobs
 * while waiting, dispose during a render, and dispose after the scope has already been cancelled.
 */
package com.garrelia.core.reader

import java.util.Collections
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The render queue of a page view: one render at a time, the page in view first. */
class PageRenderQueueTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Queues a job that holds the worker until [release] completes; returns once it runs. */
    private suspend fun PageRenderQueue.hold(release: CompletableDeferred<Unit>) {
        val started = CompletableDeferred<Unit>()
        // The render blocks its thread with runBlocking until released and returns null. started
        // proves the worker has taken this job, so jobs queued afterwards wait behind it.
        enqueue("hold", { started.complete(Unit); runBlocking { release.await() }; null }) {}
        started.await()
    }

    @Test
    fun `the job queued last runs first, and a failing render gives null without stopping the queue`() = runBlocking {
        val queue = PageRenderQueue(scope)
        val release = CompletableDeferred<Unit>()
        queue.hold(release)
        val done = Collections.synchronizedList(mutableListOf<Any?>())
        queue.enqueue(1, { 1 }) { done += it }
        queue.enqueue(2, { error("broken page") }) { done += "failed:$it" }
        queue.enqueue(3, { 3 }) { done += it }
        release.complete(Unit)
        withTimeout(5000) { while (done.size < 3) delay(10) }
        // Last in, first out: 3 runs first, then 2, whose error reaches its callback as null, then
        // 1.
        assertEquals(listOf<Any?>(3, "failed:null", 1), done.toList())
        scope.cancel()
    }

    @Test
    fun `dropped jobs never run and their waiters get null`() = runBlocking {
        val queue = PageRenderQueue(scope)
        val release = CompletableDeferred<Unit>()
        queue.hold(release)
        val ran = Collections.synchronizedList(mutableListOf<String>())
        val tile = async { queue.await("tile") { ran += "tile"; "old tile" } }
        val page = async { queue.await(4) { ran += "page"; "page 4" } }
        // Waits until both awaited jobs are queued before dropping one of them.
        withTimeout(5000) { while ("tile" !in queue.jobs || 4 !in queue.jobs) delay(10) }
        // Removing the tile job resumes its await with null, and its render never runs.
        queue.jobs.retain { it.key != "tile" }
        assertFalse("tile" in queue.jobs)
        assertNull(tile.await())
        release.complete(Unit)
        assertEquals("page 4", page.await())
        assertEquals(listOf("page"), ran.toList())
        scope.cancel()
    }

    @Test
    fun `dispose lets the render in progress finish before the document is closed`() = runBlocking {
        val queue = PageRenderQueue(scope)
        val release = CompletableDeferred<Unit>()
        queue.hold(release)
        val events = Collections.synchronizedList(mutableListOf<String>())
        queue.enqueue(5, { events += "rendered 5"; 5 }) {}
        val closed = CompletableDeferred<Unit>()
        // dispose is called while hold is still rendering, so the close has to wait for it.
        queue.dispose { events += "closed"; closed.complete(Unit) }
        // Nothing is closed yet, because the held render is still running.
        assertTrue(events.isEmpty())
        release.complete(Unit)
        withTimeout(5000) { closed.await() }
        // The waiting page was dropped; only the document was closed.
        assertEquals(listOf("closed"), events.toList())
        scope.cancel()
    }

    @Test
    fun `a queue whose view has already gone closes the document at once`() = runBlocking {
        val own = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val queue = PageRenderQueue(own)
        // The queue's scope is cancelled before dispose, and the delay gives the cancellation time
        // to take effect.
        own.cancel()
        delay(100)
        var closed = false
        // With no worker left, the close runs before dispose returns.
        queue.dispose { closed = true }
        assertTrue(closed)
    }
}
