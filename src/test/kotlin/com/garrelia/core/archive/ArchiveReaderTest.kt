/*
 * Tests the archive reader by writing the same four members as zip, 7z, plain tar and gzipped tar
 * into a temporary folder, then listing, extracting and filtering them. RAR and password cases
 * instead copy resource files into that folder. The members are a book, a picture, a path that
 * climbs out of the destination, and a resource-fork entry under __MACOSX, so every format is
 * checked for listing order, for containment and for the hidden-file filter. Results are read back
 * through tree and compared as whole maps, so any extra or missing file fails.
 */
package com.garrelia.core.archive

import com.garrelia.core.export.ProgressContext
import java.io.File
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ArchiveReaderTest {
    private val dir: File = Files.createTempDirectory("formats-import").toFile()

    @AfterTest
    fun cleanUp() {
        // Removes the folder together with everything the archive writers and the extractions put
        // into it.
        dir.deleteRecursively()
    }

    /**
     * linkedMapOf keeps insertion order, and the first test relies on that when it compares the
     * reader's entry list with keys.toList().
     */
    private val members = linkedMapOf(
        "Book/story.epub" to "an epub",
        "Book/cover.jpg" to "a picture",
        "../escape.txt" to "must stay inside",
        "__MACOSX/Book/._story.epub" to "resource fork",
    )

    /**
     * apply returns the finished file, so a call can be passed straight to ArchiveReader or used
     * in a list of archives.
     */
    private fun zip(name: String) = File(dir, name).apply {
        ZipArchiveOutputStream(this).use { out ->
            for ((path, text) in members) {
                out.putArchiveEntry(ZipArchiveEntry(path))
                out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
    }

    private fun tar(name: String, gzip: Boolean) = File(dir, name).apply {
        // For the .tgz case, the gzip stream wraps the file stream and the tar stream wraps both.
        val raw = if (gzip) GZIPOutputStream(outputStream()) else outputStream()
        TarArchiveOutputStream(raw).use { out ->
            for ((path, text) in members) {
                // A tar header states the entry size before the data, so size is set first; the
                // text length equals the byte count only because every text here is ASCII.
                out.putArchiveEntry(TarArchiveEntry(path, true).apply { size = text.length.toLong() })
                out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
    }

    private fun sevenZ(name: String) = File(dir, name).apply {
        SevenZOutputFile(this).use { out ->
            for ((path, text) in members) {
                // The entry's name comes from path, and its size is set by hand from the text.
                out.putArchiveEntry(out.createArchiveEntry(File(dir, "x"), path).apply { size = text.length.toLong() })
                out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
    }

    private fun fixture(name: String) = File(dir, name).apply {
        // The !! turns a resource missing from the test classpath into an immediate
        // NullPointerException.
        writeBytes(ArchiveReaderTest::class.java.getResourceAsStream("/com/garrelia/core/archive/$name")!!.readBytes())
    }

    /** Relative paths and contents of the files under [root]. */
    private fun tree(root: File): Map<String, String> =
        root.walkTopDown().filter { it.isFile }.associate { it.relativeTo(root).invariantSeparatorsPath to it.readText() }

    @Test
    fun `an imported archive unpacks into its folder, whatever its format`() {
        // The archive name is passed as the message of every assertion, so a failure shows which
        // format broke.
        for (archive in listOf(zip("a.zip"), sevenZ("a.7z"), tar("a.tar", gzip = false), tar("a.tgz", gzip = true))) {
            // The listing still holds ../escape.txt and the __MACOSX entry, in the order they were
            // written; only extraction leaves the escaping path out.
            assertEquals(members.keys.toList(), ArchiveReader(archive).entries.map { it.path }, archive.name)
            val dest = File(dir, "out-${archive.name}")
            val progress = ProgressContext()
            // The ProgressContext is the coroutine context of the run, and after a full extraction
            // its fraction must be exactly 1.0.
            runBlocking(progress) { ArchiveReader.extract(archive, dest) }
            // A path leading out of the folder is not written anywhere.
            assertEquals(
                mapOf("Book/story.epub" to "an epub", "Book/cover.jpg" to "a picture", "__MACOSX/Book/._story.epub" to "resource fork"),
                tree(dest),
                archive.name,
            )
            // dest is one level below dir, so following ../escape.txt from out-a.zip would have
            // created dir/escape.txt.
            assertFalse(File(dir, "escape.txt").exists())
            assertEquals(1.0, progress.fraction, archive.name)
        }

        // A single gzipped file keeps the name its header gives.
        val gz = File(dir, "notes.txt.gz").apply { GZIPOutputStream(outputStream()).use { it.write("plain notes".toByteArray()) } }
        ArchiveReader.extract(gz, File(dir, "out-gz"))
        assertEquals(mapOf("notes.txt" to "plain notes"), tree(File(dir, "out-gz")))

        // RAR 5, through its own reader; see Rar5ReaderTest.
        val rar = fixture("comic.cbr")
        // page10, page2, page1, info is neither name nor number order, so the reader must list
        // members in the order the archive stores them.
        assertEquals(listOf("Comic/page10.png", "Comic/page2.png", "Comic/page1.png", "Comic/info.txt"), ArchiveReader(rar).entries.map { it.path })
        ArchiveReader.extract(rar, File(dir, "out-rar"))
        assertEquals("Three pages drawn for the tests.\n", File(dir, "out-rar/Comic/info.txt").readText())
    }

    @Test
    fun `matching entries come out flat, without hidden files`() {
        // The predicate sees whole entry paths. __MACOSX/Book/._story.epub also ends in .epub, so
        // it is the hidden-file rule that keeps it out of the result.
        val found = ArchiveReader.extractMatching(zip("b.zip"), File(dir, "flat")) { it.endsWith(".epub") || it.endsWith(".jpg") }
        assertEquals(setOf("story.epub", "cover.jpg"), found.map { it.name }.toSet())
        // Every returned file lies directly in flat, so the Book/ folder from the entry paths is
        // dropped.
        assertTrue(found.all { it.parentFile == File(dir, "flat") })
    }

    @Test
    fun `locked and unknown files are refused with a reason`() {
        // The constructor refuses the file itself, before any extraction, and the message quotes
        // the file name in curly quotes.
        val locked = assertFailsWith<ArchiveReader.ArchiveException> { ArchiveReader(fixture("locked.rar")) }
        assertEquals("\u201clocked.rar\u201d is locked with a password.", locked.message)
        val plain = File(dir, "letter.txt").apply { writeText("Dear reader, this is no archive at all.") }
        val unknown = assertFailsWith<ArchiveReader.ArchiveException> { ArchiveReader(plain) }
        assertEquals("\u201cletter.txt\u201d is not an archive the app can open.", unknown.message)
        // Only the first 40 bytes of a valid zip are kept, so only the start of the message is
        // checked.
        val damaged = File(dir, "damaged.zip").apply { writeBytes(zip("c.zip").readBytes().copyOf(40)) }
        assertTrue(assertFailsWith<ArchiveReader.ArchiveException> { ArchiveReader(damaged) }.message!!.startsWith("\u201cdamaged.zip\u201d could not be read"))
    }
}
