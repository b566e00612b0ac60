/*
 * Tests ComicArchive.openArchive on zip, tar, 7z and RAR 5 comics built from, or loaded as, files
 * in a temporary folder. The zip, tar and 7z archives share the same five members, so each must
 * give the same page order. pagesOf reads each page by index, checks that the index past the last
 * page returns null, and closes the archive through use. A locked RAR 5 file must be refused with
 * UnsupportedComicException.
 */
package com.garrelia.core.epub

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class ComicArchiveTest {
    private val dir: File = Files.createTempDirectory("formats-comic").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /** Members in archive order: pages out of order, a text file and a hidden file. */
    private val members = linkedMapOf(
        "book/page10.jpg" to "ten",
        "book/Page2.PNG" to "two",
        "book/page1.jpg" to "one",
        "book/notes.txt" to "not a page",
        "book/.thumb.jpg" to "hidden",
    )

    /**
     * The pages are collected first, and then a read at pageCount must return null.
     */
    private fun pagesOf(file: File): List<String> = ComicArchive.openArchive(file).use { comic ->
        (0 until comic.pageCount).map { String(comic.readPage(it)!!) }.also { assertNull(comic.readPage(comic.pageCount)) }
    }

    @Test
    fun `a CBZ gives its pictures in page order`() {
        val cbz = File(dir, "book.cbz")
        ZipOutputStream(cbz.outputStream()).use { zip ->
            for ((name, text) in members) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        assertEquals(listOf("one", "two", "ten"), pagesOf(cbz))
    }

    @Test
    fun `tar, 7z and RAR 5 comics open by their contents whatever their names`() {
        // A tar given a .cbz name, so the format has to be found from the bytes.
        val tar = File(dir, "book.cbz")
        TarArchiveOutputStream(tar.outputStream()).use { out ->
            for ((name, text) in members) {
                // text.length equals the byte count here, because the texts are ASCII.
                out.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
                out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
        assertEquals(listOf("one", "two", "ten"), pagesOf(tar))

        val sevenZ = File(dir, "book.cb7")
        SevenZOutputFile(sevenZ).use { out ->
            for ((name, text) in members) {
                out.putArchiveEntry(out.createArchiveEntry(File(dir, "x"), name).apply { size = text.length.toLong() })
                out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
        assertEquals(listOf("one", "two", "ten"), pagesOf(sevenZ))

        // A RAR 5 comic; see Rar5ReaderTest for how it was made.
        val rar = File(dir, "comic.cbr").apply {
            // The resource is copied into a file, because openArchive takes a File.
            writeBytes(ComicArchiveTest::class.java.getResourceAsStream("/com/garrelia/core/archive/comic.cbr")!!.readBytes())
        }
        ComicArchive.openArchive(rar).use { comic ->
            assertEquals(3, comic.pageCount)
            // The pages are 16 x 16 PNG pictures drawn for the tests.
            assertContentEquals("\u0089PNG".toByteArray(Charsets.ISO_8859_1), comic.readPage(0)!!.copyOf(4))
        }
    }

    @Test
    fun `a locked RAR 5 comic is reported as one the app cannot open`() {
        val locked = File(dir, "locked.cbr").apply {
            writeBytes(ComicArchiveTest::class.java.getResourceAsStream("/com/garrelia/core/archive/locked.rar")!!.readBytes())
        }
        assertFailsWith<ComicArchive.UnsupportedComicException> { ComicArchive.openArchive(locked) }
    }
}
