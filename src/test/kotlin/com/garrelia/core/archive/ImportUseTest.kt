/*
 * Checks how ImportUse classifies an import, either from a list of entry paths or from a single
 * file name, and how ArchiveEntrySorter pairs a book with its numbered audio tracks. The expected
 * Action lists fix what must come back: counts of books, tracks or fonts, and markers for
 * whole-book folders, libraries, notes and pictures.
 */
package com.garrelia.core.archive

import com.garrelia.core.archive.ImportUse.Action
import kotlin.test.Test
import kotlin.test.assertEquals

class ImportUseTest {
    @Test
    fun `a bundle's contents tell what the import brings`() {
        // A book and its recording, tracks named after it, in one folder.
        assertEquals(
            listOf(Action.BookWithRecording(3)),
            ImportUse.forPaths(listOf("Dune/Dune.epub", "Dune/Dune 02.mp3", "Dune/Dune 01.mp3", "Dune/Dune 10.mp3")).actions,
        )
        // The tracks are ordered by the numbers after the book's name.
        assertEquals(
            mapOf("a" to listOf("a/Tale 9.m4a", "a/Tale 10.m4a")),
            ArchiveEntrySorter.groupBookFiles(listOf("a/Tale.epub", "a/Tale 10.m4a", "a/Tale 9.m4a")),
        )
        // A picture in the folder keeps the tracks from being taken as one recording.
        assertEquals(emptyMap(), ArchiveEntrySorter.groupBookFiles(listOf("a/Tale.epub", "a/Tale 1.mp3", "a/Tale 2.mp3", "a/cover.jpg")))
        // Both mp3 files count as tracks, while .DS_Store is not counted, which gives
        // Audiobook(2).
        assertEquals(listOf(Action.Audiobook(2)), ImportUse.forPaths(listOf("x/1.mp3", "x/2.mp3", "x/.DS_Store")).actions)
        // The __MACOSX copy is ignored. That leaves two books, an epub at the root and a mobi in a
        // subfolder, and one font, listed in that order.
        assertEquals(
            listOf(Action.Books(2), Action.Fonts(1)),
            ImportUse.forPaths(listOf("one.epub", "two/book.mobi", "fonts/Serif.ttf", "__MACOSX/one.epub")).actions,
        )
        // An .opf file next to an epub and a cover makes the folder a single WholeBook, with no
        // separate Books count.
        assertEquals(listOf(Action.WholeBook), ImportUse.forPaths(listOf("b/metadata.opf", "b/b.epub", "b/cover.jpg")).actions)
        // The root metadata.db gives CalibreLibrary, and the epub two folders deep is still
        // counted as Books(1), listed after it.
        assertEquals(listOf(Action.CalibreLibrary, Action.Books(1)), ImportUse.forPaths(listOf("metadata.db", "A/B/b.epub")).actions)
    }

    @Test
    fun `a single file is judged by its name`() {
        // Extensions are matched without regard to case, so .AZW3 counts as a book.
        assertEquals(listOf(Action.Book(null)), ImportUse.forFileName("Tale.AZW3").actions)
        // A .txt file with this name is classed as Notes, not as a book.
        assertEquals(listOf(Action.Notes), ImportUse.forFileName("My Clippings.txt").actions)
        assertEquals(listOf(Action.Picture), ImportUse.forFileName("map.png").actions)
        // The whole ImportUse is compared here, so an archive name must give no actions together
        // with needsLooking set to true.
        assertEquals(ImportUse(emptyList(), needsLooking = true), ImportUse.forFileName("bundle.7z"))
        // An unknown extension gives an empty action list and no error.
        assertEquals(emptyList(), ImportUse.forFileName("program.exe").actions)
    }
}
