package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

/** A book's place is read only in the format it was left in (issue 47). */
class PlaceFormatTest {
    @Test
    fun `a place left in one format does not move another format to its chapter`() {
        val app = LibraryController()
        val dir = createTempDirectory("place-format").toFile()
        val file = File(dir, "trees.txt").apply { writeText("Chapter 1\n\nAlder stands.\n\nChapter 2\n\nBirch stands.\n\nChapter 3\n\nCedar stands.\n") }
        val record = BookRecord(
            id = "place-format-test", title = "Trees",
            files = listOf(BookFile("TXT", BookFormat.txt, file.toURI().toString()), BookFile("EPUB", BookFormat.epub, "file:///nowhere/trees.epub")),
        )
        // Left in the EPUB at its third chapter.
        app.saveReadingPlace(record, ReadingPlace(chapter = 2, fraction = 0.7, at = 1_000, format = "epub"))
        val scene = ImageComposeScene(1000, 800) {
            CompositionLocalProvider(LocalAppState provides app) { FlowReader(ReadingSession(record, record.files[0], file)) }
        }
        fun shown(node: SemanticsNode): String? =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }.firstOrNull { it.endsWith("stands.") }
                ?: node.children.firstNotNullOfOrNull(::shown)
        try {
            val text = (1..400).firstNotNullOfOrNull {
                scene.render()
                scene.semanticsOwners.firstNotNullOfOrNull { shown(it.unmergedRootSemanticsNode) }.also { if (it == null) Thread.sleep(20) }
            }
            // The TXT opens at its own beginning.
            assertEquals("Alder stands.", text)
        } finally {
            scene.close()
            app.markUnread(record.key)
            dir.deleteRecursively()
        }
    }
}
