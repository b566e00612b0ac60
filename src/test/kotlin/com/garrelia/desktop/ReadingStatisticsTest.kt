/*
 * Checks reading statistics against a real LibraryController. Each book made by libraryBook is
 * added to the controller and remembered in books, so cleanUp can remove it after the test. The
 * Time per Book check draws StatisticsScreen off screen and collects every text in its semantics
 * tree. The Year in Review check uses only a fresh ReadingLog. The finished-book check saves
 * reading places and then asks the controller to refresh which books count as finished.
 */
package com.garrelia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garrelia.core.home.ReadingLog
import com.garrelia.core.home.YearReviewCard
import com.garrelia.core.model.BookRecord
import com.garrelia.core.model.ReadingProgressMath
import java.time.LocalDateTime
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Reading statistics and goals: the books the reading log names, the year's busiest month, and when a book counts as finished. */
class ReadingStatisticsTest {
    private val controller = LibraryController()
    private val books = mutableListOf<BookRecord>()

    @AfterTest
    fun cleanUp() {
        books.forEach(controller::removeBook)
    }

    /**
     * A random UUID after "stats-" gives each book its own id.
     */
    private fun libraryBook(title: String): BookRecord =
        BookRecord(id = "stats-" + UUID.randomUUID(), title = title, libraryID = "local:").also { controller.addBook(it); books += it }

    /** Every text the statistics screen shows, drawn once. */
    private fun statisticsTexts(): List<String> {
        // The 8000 px height gives the single render room for content far down the screen.
        val scene = ImageComposeScene(1200, 8000) {
            // The screen reads the controller as LocalAppState and a fresh NavigationState as
            // LocalActions.
            CompositionLocalProvider(LocalAppState provides controller, LocalActions provides NavigationState()) { StatisticsScreen() }
        }
        try {
            scene.render()
            // Collects a node's own Text values, then its children's, depth first.
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            // Unmerged trees reach texts that merging would fold into a parent node.
            return scene.semanticsOwners.flatMap { texts(it.unmergedRootSemanticsNode) }
        } finally {
            // Closing in finally frees the scene even if rendering throws.
            scene.close()
        }
    }

    @Test
    fun `Time per Book names the books the reading log keeps by their key`() {
        val book = libraryBook("The Tidewater Almanac")
        // The log is keyed by book.key, so the test only means something if key and id differ.
        assertTrue(book.key != book.id)
        controller.updateReadingLog { it.addReadingTime(900.0, LocalDateTime.now(), book.key) }
        assertContains(statisticsTexts(), "The Tidewater Almanac")
    }

    @Test
    fun `Year in Review names the busiest month in full`() {
        val december = LocalDateTime.of(2025, 12, 3, 21, 0)
        // December gets 600 and October 300, so December is the busiest month.
        val log = ReadingLog().addReadingTime(600.0, december, "a").addReadingTime(300.0, december.minusMonths(2), "a")
        val card = YearReviewCard.fromReadingStats(log.buildYearReview(2025)) { null }
        // The first fact's value names the busiest month.
        val busiest = card.facts.first().second
        // The full month name in the default locale is followed by ", "; busiest is the message
        // shown on failure.
        assertTrue(busiest.startsWith(Month.DECEMBER.getDisplayName(TextStyle.FULL, Locale.getDefault()) + ", "), busiest)
    }

    @Test
    fun `a one-page document opened is not finished, the last page of a longer one is`() {
        val note = libraryBook("A Single Sheet")
        val report = libraryBook("A Ten-Page Report")
        // The pages reader keeps its place as the page out of the document's pages.
        controller.saveReadingPlace(note, ReadingPlace(chapter = 0, fraction = ReadingProgressMath.progressFraction(0, 1), at = 1))
        // Page 9 of 10 is the report's last page.
        controller.saveReadingPlace(report, ReadingPlace(chapter = 9, fraction = ReadingProgressMath.progressFraction(9, 10), at = 1))
        controller.refreshFinishedBooks()
        // Page 0 of 1 is also the last page, yet a one-page document is not counted as finished.
        assertFalse(controller.readingLog.isFinished(note.key))
        assertTrue(controller.readingLog.isFinished(report.key))
        // Removes the finished mark this test put in the controller's reading log.
        controller.updateReadingLog { it.unmarkFinished(report.key) }
    }
}
