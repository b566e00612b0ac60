/*
 * Checks the timing rules of SyncWorker and one case of ReadersSync.collectLocalChanges. Workers
 * run on a shared scope that stop cancels after each test. A counter shows that runExclusive never
 * lets two blocks overlap. Flushes spaced closer than the flush delay collapse into a single pass,
 * and a worker whose second argument returns false never passes. A book with no saved place yields
 * only a note change.
 */
package com.garrelia.core.readers

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.ReadingNote
import com.garrelia.core.model.ReadingProgress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * The passes of the place sync: one at a time, a burst of local changes sharing one quiet pass,
 * none while sync may not run; and a held book with no place sends none.
 */
class PlaceSyncPassesTest {
    /**
     * SupervisorJob keeps one failed child from cancelling the rest. Dispatchers.Default gives the
     * async blocks real threads, so they could overlap if runExclusive let them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun `passes run one at a time`() = runBlocking {
        val worker = SyncWorker(scope, { true }, { null }) {}
        val running = AtomicInteger()
        var most = 0
        (1..4).map {
            scope.async {
                // The counter rises on entry and falls on exit, so most records the highest number
                // of blocks inside at once.
                worker.runExclusive {
                    most = maxOf(most, running.incrementAndGet())
                    delay(50)
                    running.decrementAndGet()
                }
            }
        }.awaitAll()
        // A peak of 1 means the four 50 ms blocks ran one after another.
        assertEquals(1, most)
    }

    @Test
    fun `a burst of changes makes one quiet pass, and none while sync may not run`() = runBlocking {
        val passes = AtomicInteger()
        val refused = AtomicInteger()
        val worker = SyncWorker(scope, { true }, { null }) { passes.incrementAndGet() }
        // The same setup as worker, except the gate returns false.
        val locked = SyncWorker(scope, { false }, { null }) { refused.incrementAndGet() }
        repeat(3) {
            worker.flush()
            // Three flushes 100 ms apart, each within the quiet delay of the one before.
            locked.flush()
            delay(100)
        }
        // Waits past the flush delay counted from the last flush, so any pending pass has had time
        // to run.
        delay(SyncWorker.FLUSH_DELAY_MS + 1_000)
        // The three flushes led to exactly one pass.
        assertEquals(1, passes.get())
        assertEquals(0, refused.get())
    }

    @Test
    fun `a held book with no saved place sends its notes but no place`() {
        val ref = BookRef("Books", "hash-1", "A Book")
        val held = SyncHeld("book-1", BookFormat.epub, "EPUB", ref)
        val note = ReadingNote(id = "n1", bookId = "book-1", format = BookFormat.epub, text = "x", createdAt = 5_000, updatedAt = 5_000)
        val repo = object : ProgressRepository {
            override suspend fun getBooks() = listOf(held)
            override fun getProgress(held: SyncHeld): ReadingProgress? = null
            override fun saveProgress(held: SyncHeld, progress: ReadingProgress) = Unit
            override fun getNotes(held: SyncHeld) = listOf(note)
            override fun getTimestamps(held: SyncHeld) = emptyMap<String, Long>()
            override fun addNote(held: SyncHeld, note: ReadingNote) = Unit
            override fun removeNote(held: SyncHeld, key: String) = Unit
        }
        // The note's time of 5000 is after since = 1000, so it counts as a local change. The null
        // place gives no place change.
        val changes = ReadersSync(ReadersClient(), "This Device").collectLocalChanges(repo, listOf(held), since = 1_000)
        assertEquals(listOf("note"), changes.map { it.kind })
    }
}
