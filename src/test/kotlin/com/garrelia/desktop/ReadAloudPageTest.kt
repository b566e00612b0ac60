package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.coroutines.ContinuationInterceptor
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertTrue

/** Issue 47: read aloud started from the top bar's speaker keeps the page shown, though its sentence began pages before. */
class ReadAloudPageTest {
    private val app = LibraryController()
    private val started = System.nanoTime()

    private fun nodes(scene: ImageComposeScene, matches: (String) -> Boolean): List<SemanticsNode> {
        fun find(node: SemanticsNode): List<SemanticsNode> =
            listOfNotNull(node.takeIf { n -> (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).any(matches) }) +
                node.children.flatMap(::find)
        return scene.semanticsOwners.flatMap { find(it.unmergedRootSemanticsNode) }
    }

    private suspend fun <T> settle(scene: ImageComposeScene, frames: Int = 400, found: () -> T?): T? {
        repeat(frames) {
            scene.render(System.nanoTime() - started)
            found()?.let { return it }
            delay(20)
        }
        return null
    }

    @Test
    fun `read aloud from the speaker keeps the page shown`() = runBlocking {
        val dir = createTempDirectory("aloud-page").toFile()
        // One sentence of many pages: the piece read aloud begins pages before the one shown.
        val file = File(dir, "heron.txt").apply { writeText("Long " + "heron willow otter ".repeat(1500) + "end.\n") }
        val record = BookRecord(id = "aloud-page", title = "Heron", files = listOf(BookFile("TXT", BookFormat.txt, file.toURI().toString())))
        val path = app.openReader(ReadingSession(record, record.files[0], file))!!.spine[0].path
        // Opened in the middle of the sentence, pages after its start.
        val scene = ImageComposeScene(1000, 800, Density(1f), coroutineContext[ContinuationInterceptor]!!) {
            CompositionLocalProvider(LocalAppState provides app) { FlowReader(ReadingSession(record, record.files[0], file, path, 15_000)) }
        }
        try {
            // The paragraph's slices on the pages shown: where its text starts, and the part in view.
            val slices = { nodes(scene) { it.startsWith("Long") }.map { it.positionInWindow.y to it.boundsInWindow } }
            val (y, shown) = settle(scene) { slices().firstOrNull()?.takeIf { it.first < -1000f } }!!
            val speaker = settle(scene) { nodes(scene) { it == "Read Aloud from Here" }.firstOrNull() }!!.boundsInWindow.center
            scene.sendPointerEvent(PointerEventType.Press, speaker, timeMillis = 1_000)
            scene.sendPointerEvent(PointerEventType.Release, speaker, timeMillis = 1_100)
            settle(scene) { app.readAloud.tts.currentChapter }!!
            // Some frames more, for the pages to follow the piece.
            settle(scene, 25) { null }
            // The line at the top of the page before is still on a page shown.
            assertTrue(slices().any { (at, inView) -> at + (shown.top - y) in inView.top..<inView.bottom })
        } finally {
            app.readAloud.stop()
            scene.close()
            dir.deleteRecursively()
        }
    }
}
