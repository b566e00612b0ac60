/*
 * Tests a shelf of local books through its whole life in the controller. The shelf is created,
 * filled, put in a custom order, added to Home, renamed and deleted. The Home entry has to follow
 * the shelf: one entry only, carrying the new name, and gone once the shelf is deleted.
 */
package com.garrelia.desktop

import com.garrelia.core.home.HomeSection
import com.garrelia.core.model.BookRecord
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A shelf of this computer's books arranged, put on Home, renamed and deleted. */
class LocalShelvesTest {
    private val controller = LibraryController()

    @Test
    fun `a shelf keeps its own order, shows on Home under its new name, and leaves Home when deleted`() {
        val shelf = controller.createShelf("Sea Stories")
        try {
            // These books exist only as records with fixed ids and are never imported. The shelf
            // stores their ids.
            val books = listOf("a", "b", "c").map { BookRecord(id = "shelf-test-$it", title = it, libraryID = "local:") }
            books.forEach { controller.toggleBookOnShelf(it, shelf.id, true) }
            // Setting the ids in reverse gives c, b, a, and the test expects myOrder to be
            // switched on.
            controller.arrangeShelf(shelf.id, books.map { it.id }.reversed())
            val arranged = controller.localShelves.single { it.id == shelf.id }
            assertEquals(listOf("shelf-test-c", "shelf-test-b", "shelf-test-a"), arranged.bookIDs)
            assertTrue(arranged.myOrder)

            controller.addShelfToHome(arranged)
            // Adding the same shelf twice must still leave exactly one Home entry for it.
            controller.addShelfToHome(arranged)
            assertEquals(1, controller.preferences.homeShelves.count { it.shelf == shelf.id })
            assertTrue(HomeSection.Shelf(shelf.id) in controller.homeLayout().getVisibleSections())

            controller.renameShelf(shelf.id, "  Tales of the Sea ")
            // The first rename is trimmed to "Tales of the Sea". The blank second rename is
            // expected to be ignored, leaving that name on the shelf and on Home.
            controller.renameShelf(shelf.id, " ")
            assertEquals("Tales of the Sea", controller.localShelves.single { it.id == shelf.id }.name)
            assertEquals("Tales of the Sea", controller.preferences.homeShelves.single { it.shelf == shelf.id }.name)
        } finally {
            controller.deleteShelf(shelf.id)
        }
        assertFalse(controller.localShelves.any { it.id == shelf.id })
        assertFalse(controller.preferences.homeShelves.any { it.shelf == shelf.id })
        assertFalse(HomeSection.Shelf(shelf.id) in controller.homeLayout().getVisibleSections())
    }
}
