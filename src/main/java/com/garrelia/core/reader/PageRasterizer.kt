package com.garrelia.core.reader

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Single-threaded background rasterizer: the host submits a list of pages and
 * a low-priority worker draws them in order.
 *
 * Superseded work abandons cheaply (one increment-only generation counter), and
 * the completion callback runs in a `finally`. The worker thread is daemonized
 * at minimum priority so it doesn't keep the process alive.
 */
class PageRasterizer(private val draw: (Int) -> Unit) {
  /** Increment-only generation counter: superseded jobs abandon instead of
   * drawing stale pages. */
  private val generation: AtomicInteger = AtomicInteger(0)

  // Minimum-priority daemon thread.
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "reader.raster.ahead").also {
      it.isDaemon = true
      it.priority = Thread.MIN_PRIORITY
    }
  }

  /** Supersede any in-flight work and draw [pages] in order on the background
   * thread. Per-page exceptions are swallowed; [onDone] runs in a `finally`, so
   * it is invoked even when the work was superseded or errored. A submission
   * the executor rejects (e.g. after [cancel]) is ignored and [onDone] is not
   * called. */
  fun submit(pages: List<Int>, onDone: (() -> Unit)?) {
    // Incremented before queueing, so the earlier job sees a mismatch at its next page check.
    val gen = generation.incrementAndGet()
    runCatching {
      executor.execute {
        try {
          for (pageIndex in pages) {
            // Checked between pages only: a page already drawing finishes before the superseded
            // job stops.
            if (generation.get() != gen) return@execute
            // A failing page doesn't stop the pages after it.
            runCatching { draw(pageIndex) }
          }
        } finally {
          onDone?.invoke()
        }
      }
    }
  }

  /** Supersede and stop. [submit] supersedes in-flight work on its own; this
   * is the shutdown path. */
  fun cancel() {
    generation.incrementAndGet()
    // Already-queued jobs still run, but their generation no longer matches, so they exit at once
    // and call onDone.
    executor.shutdown()
  }
}
