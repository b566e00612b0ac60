/*
 * Builds a 6-second MP3 with three chapter marks, 2 seconds apart, and tests it at three levels.
 * The first test goes through the import plan and its description, then renders the book's tracks
 * section in an off-screen Compose scene and reads its text. The second test opens the book
 * through LibraryController and checks that playback resumes from a saved place. The third drives
 * PlayerState directly to test an End of Chapter sleep setting after a seek backwards. Tests that
 * add a book to the library remove it again in a finally block.
 */
package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.model.BookFormat
import com.garrelia.core.reader.SleepTimer
import com.garrelia.desktop.MediaTestFiles.waitFor
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** An audiobook in one file with chapter marks: its page, its import review, how it is opened and its sleep timer. */
class PlayerFaultsTest {
    @TempDir
    lateinit var dir: File

    /**
     * The marks at 0, 2 and 4 seconds in a 6-second file make three chapters of 2 seconds each.
     */
    private val chapters = listOf("The Northern Shore" to 0.0, "Snow in the Harbour" to 2.0, "Up the Hill" to 4.0)

    @Test
    fun `its page lists the chapters its marks make, and the review gives its length`() {
        val book = MediaTestFiles.mp3WithChapters(File(dir, "Lanterns.mp3"), 6.0, chapters)
        val plan = MediaScanner.readBook(listOf(book), MediaKind2.audiobook)
        // Three marks over 6 seconds are described as 3 chapters and 6 seconds.
        assertContains(com.garrelia.core.media.MediaScanner.describeMedia(plan, com.garrelia.core.media.MediaScanner::formatDuration), "3 chapters \u00b7 6 sec")
        val controller = LibraryController()
        // The controller may already hold books, so the ids present before the import are recorded
        // to find the new record afterwards.
        val before = controller.allBooks.map { it.id }.toSet()
        controller.addMediaPlans(listOf(plan))
        val record = controller.allBooks.first { it.id !in before && it.media != null }
        val scene = ImageComposeScene(1000, 2000) {
            CompositionLocalProvider(LocalAppState provides controller) { MediaTracksSection(record, record.media!!) }
        }
        try {
            scene.render()
            // Collects the Text semantics of a node and all its descendants, depth first, from the
            // unmerged tree so each label stays separate.
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            val shown = scene.semanticsOwners.flatMap { texts(it.unmergedRootSemanticsNode) }
            for ((title, _) in chapters) assertContains(shown, title)
            // Every chapter lasts 2 seconds, so 0:02 should appear exactly three times; the
            // message prints everything shown if it fails.
            assertEquals(3, shown.count { it == "0:02" }, "$shown")
        } finally {
            scene.close()
            // The book is removed even if an assertion fails, so it does not remain in the
            // library.
            controller.removeBook(record)
        }
    }

    @Test
    fun `opened from its tile or its file's Open, it plays on from where it was left`() {
        val book = MediaTestFiles.mp3WithChapters(File(dir, "Tides.mp3"), 6.0, chapters)
        val controller = LibraryController()
        val before = controller.allBooks.map { it.id }.toSet()
        controller.addMediaPlans(listOf(MediaScanner.readBook(listOf(book), MediaKind2.audiobook)))
        val record = controller.allBooks.first { it.id !in before && it.media != null }
        val file = record.files.first { it.format == BookFormat.audio }
        // Left halfway through: the player keeps the place as the fraction of the track played.
        controller.saveReadingPlace(record, ReadingPlace(0, scroll = 0.5, format = file.formatName))
        try {
            controller.openBook(record)
            val player = controller.playbackController.currentPlayback
            assertEquals(record.id, controller.playbackController.currentRecord?.id)
            // The player is created asynchronously, so the test waits until it is active and has
            // moved past 0.
            assertTrue(waitFor { player!!.isActive && player.position > 0.0 })
            assertTrue(player!!.position in 2.9..4.5, "at ${player.position}")
        } finally {
            // The playback is reset before the book is removed, so nothing keeps playing the
            // deleted record.
            controller.playbackController.reset()
            controller.removeBook(record)
        }
    }

    @Test
    fun `End of Chapter set in the last chapter ends the chapter jumped back to`() {
        val book = MediaTestFiles.mp3WithChapters(File(dir, "book.mp3"), 6.0, chapters)
        val player = PlayerState()
        player.start(listOf(PlayerState.Track(book, "Book")), 0, 0.0)
        try {
            assertTrue(waitFor { player.isActive })
            player.play()
            assertTrue(waitFor { player.isRunning })
            // A position of 4.2 is in the last chapter, which starts at 4.0, and that is where the
            // timer is set.
            player.seekTo(4.2)
            player.applyTimeTarget()
            // A seek back to 2.1 lands in the middle chapter, which runs from 2.0 to 4.0, so the
            // End of Chapter target moves to 4.0.
            player.seekTo(2.1)
            assertEquals(4.0, (player.playbackState?.setting as SleepTimer.SleepSetting.EndOfChapter).at)
            assertTrue(waitFor { !player.isRunning })
            // Playback stops near the 4.0 chapter end, and the range allows for timing slack on
            // either side.
            assertTrue(player.position in 3.8..4.4, "stopped at ${player.position}")
        } finally {
            player.stopAndJoin()
        }
    }
}
