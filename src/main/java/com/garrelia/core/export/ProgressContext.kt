package com.garrelia.core.export

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Progress measured in bytes, carried as a coroutine-context element so that
 * the code running in the coroutine finds it on whichever thread it resumes.
 */
class ProgressContext : ThreadContextElement<ProgressContext?> {
    private val lock = Any()
    private var totalBytes = 0L
    private var doneBytes = 0L
    /**
     * Once true, addTotal no longer grows totalBytes, though setTotal can still replace it.
     */
    private var totalKnown = false
    /**
     * This is the highest fraction reported so far, and fraction never returns less. For example,
     * 50 of 100 bytes shows 0.5. If the total then grows to 200, it stays 0.5 until more than 100
     * bytes are done.
     */
    private var shownFraction = 0.0
    private var label: String? = null

    override val key: CoroutineContext.Key<*> get() = Key

    /** Fixes the total; later [addTotal] calls no longer change it. A total
     *  that is not positive is ignored. */
    fun setTotal(bytes: Long) {
        if (bytes <= 0) return
        synchronized(lock) {
            totalBytes = bytes
            totalKnown = true
        }
    }

    /** More work has been found; counts only while the total is not fixed. */
    fun addTotal(bytes: Long) {
        synchronized(lock) {
            // Negative sizes count as zero, so the total never shrinks here.
            if (!totalKnown) totalBytes += maxOf(bytes, 0L)
        }
    }

    /** Work is done, which can only ever move the bar forward. */
    fun addDone(bytes: Long) = synchronized(lock) { doneBytes += maxOf(bytes, 0L) }

    val fraction: Double? get() {
        synchronized(lock) {
            if (totalBytes > 0) {
                // What it shows never moves backwards.
                val honest = minOf(doneBytes.toDouble() / totalBytes, 1.0)
                shownFraction = maxOf(shownFraction, honest)
                return shownFraction
            }
            // Without a total, the last shown fraction stands once work has been done.
            return if (doneBytes > 0) shownFraction else null
        }
    }

    /** What the work is doing, if it was named. */
    fun describeWork(): String? = synchronized(lock) { label }

    /** Names the work being measured. */
    fun describe(work: String?) {
        synchronized(lock) { label = work }
    }

    /**
     * Makes this the thread's current progress each time the coroutine runs on a thread. It
     * returns the earlier one, so restoreThreadContext can put it back.
     */
    override fun updateThreadContext(context: CoroutineContext): ProgressContext? {
        val previous = current.get()
        current.set(this)
        return previous
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: ProgressContext?) {
        current.set(oldState)
    }

    companion object Key : CoroutineContext.Key<ProgressContext> {
        private val current = ThreadLocal<ProgressContext>()

        fun fromCoroutine(): ProgressContext? = current.get()

        /** Copy a file, adding its size to the current progress's total and
         *  counting what has been written. */
        fun copyFile(source: File, target: File) {
            // The size counts toward the total only while setTotal has not fixed it. A missing
            // progress leaves the copy uncounted.
            fromCoroutine()?.addTotal(source.length())
            target.parentFile?.mkdirs()
            FileInputStream(source).use { input ->
                FileOutputStream(target).use { output -> copyStream(input, output) }
            }
        }

        /** Copy [input] to [output] 256 KiB at a time, counting the bytes on
         *  the current progress. */
        fun copyStream(
            input: InputStream,
            output: OutputStream,
        ): Long {
            // This is read once, on the calling thread. With no progress in the coroutine, bytes
            // are copied but not counted.
            val progress = fromCoroutine()
            val buffer = ByteArray(256 * 1024)
            var copied = 0L
            while (true) {
                val read = input.read(buffer)
                // A negative count marks the end of the stream.
                if (read < 0) break
                output.write(buffer, 0, read)
                copied += read
                progress?.addDone(read.toLong())
            }
            return copied
        }
    }
}
