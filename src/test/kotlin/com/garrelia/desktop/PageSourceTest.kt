/*
 * Checks that PageSource.open picks a source for the format name it is given, and that each source
 * reports the expected page count, page sizes in points or pixels, and rendered images for a PDF,
 * a comic archive, a single PNG and a DjVu file. Each test writes its input into a temporary
 * directory that cleanUp deletes afterwards. The pdf helper builds its documents with PDFBox and
 * can encrypt them. The DjVu test is skipped unless the c44 encoder can be run. The password test
 * drives PdfLoader and PdfPasswordManager, and it makes the remembered password forgotten in a
 * finally block.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.PdfPasswordManager
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.jupiter.api.Assumptions.assumeTrue

/** Opening books laid out in pages: PDF, comics, DjVu and pictures, and PDFs with a password. */
class PageSourceTest {
    /**
     * Created when the test object is built; cleanUp deletes it together with every file the tests
     * wrote into it.
     */
    private val dir = createTempDirectory("pages").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Encodes a solid picture of exactly width by height pixels as PNG bytes; the sources later
     * read their sizes back from these pixels.
     */
    private fun png(width: Int, height: Int, color: Color = Color.RED): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { this.color = color; fillRect(0, 0, width, height); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** A two-page PDF: an upright US-letter page and a landscape page kept upright by /Rotate 90. */
    private fun pdf(name: String = "book.pdf", protect: String? = null): File {
        val file = File(dir, name)
        PDDocument().use { doc ->
            doc.addPage(PDPage(PDRectangle.LETTER))
            // LETTER is 612 by 792 points, and a rotation of 90 makes this page show 792 wide by
            // 612 high, which is what getPageSize(1) is expected to report.
            doc.addPage(PDPage(PDRectangle.LETTER).apply { rotation = 90 })
            if (protect != null) {
                // The user password is the protect argument and is not empty, so the saved file
                // cannot be opened without it; the password test depends on this.
                doc.protect(StandardProtectionPolicy("owner", protect, AccessPermission()).apply { encryptionKeyLength = 128 })
            }
            doc.save(file)
        }
        return file
    }

    @Test
    fun `a PDF opens as pages of its own size, turned pages measured as shown`() {
        PageSource.open(pdf(), "PDF").use { source ->
            assertIs<PdfPageSource>(source)
            assertEquals(2, source.pageCount)
            // Sizes come back as width to height pairs in points, unrotated for the first page and
            // swapped for the turned one.
            assertEquals(612.0 to 792.0, source.getPageSize(0))
            assertEquals(792.0 to 612.0, source.getPageSize(1))
            assertTrue(source.supportsZoom)
            // The target of 306 is half the 612-point width, and the image comes back exactly that
            // wide.
            val image = assertNotNull(source.renderPageScaled(0, 306))
            assertEquals(306, image.width)
            // A window of the page zoomed to twice its width comes back with its own edges.
            val tile = assertNotNull(source.renderSlice(0, 1224, 1584, 100, 200, 300, 500))
            assertEquals(listOf(100f, 200f, 300f, 500f), listOf(tile.left, tile.top, tile.right, tile.bottom))
            assertEquals(200, tile.image.width)
        }
    }

    @Test
    fun `a comic archive opens its pictures in page order, the sizes read from the pictures`() {
        val cbz = File(dir, "comic.cbz")
        ZipOutputStream(cbz.outputStream()).use { zip ->
            for ((name, bytes) in listOf("page10.png" to png(30, 40), "page2.png" to png(60, 40), ".hidden.png" to png(5, 5), "notes.txt" to "x".toByteArray())) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        PageSource.open(cbz, "CBZ").use { source ->
            assertIs<FilePageSource>(source)
            assertEquals(2, source.pageCount)
            // Natural order: page2 comes before page10.
            assertEquals(60.0 to 40.0, source.getPageSize(0))
            assertEquals(30.0 to 40.0, source.getPageSize(1))
            // The grid here equals the picture's own 60 by 40, and the window is its right half, x
            // 30..60 at full height, so the region keeps the edges 30 and 60.
            val region = assertNotNull(source.renderSlice(0, 60, 40, 30, 0, 60, 40))
            assertEquals(30f, region.left)
            assertEquals(60f, region.right)
        }
    }

    @Test
    fun `a single picture is a book of one page`() {
        val picture = File(dir, "scan.png").apply { writeBytes(png(80, 120)) }
        PageSource.open(picture, "PNG").use { source ->
            assertIs<ImageFileSource>(source)
            assertEquals(1, source.pageCount)
            assertEquals(80.0 to 120.0, source.getPageSize(0))
            // At scale 1 the picture renders at its own 80-pixel width.
            assertEquals(80, source.renderPage(0, 1f)?.width)
        }
    }

    @Test
    fun `a DjVu book opens with its page size`() {
        val c44 = File("/usr/bin/c44")
        // assumeTrue aborts the test as skipped, rather than failed, when the encoder is missing.
        assumeTrue(c44.canExecute(), "c44 (djvulibre-bin) is needed to make a DjVu page")
        val ppm = File(dir, "page.ppm")
        // Writes a binary PPM (P6): a header giving the width, the height and a maximum of 255,
        // then one red, green and blue byte per pixel, row by row; write(Int) keeps only the low
        // eight bits of each shifted value.
        ImageIO.read(png(120, 180, Color.BLUE).inputStream()).let { image ->
            ppm.outputStream().use { out ->
                out.write("P6\n${image.width} ${image.height}\n255\n".toByteArray())
                for (y in 0 until image.height) for (x in 0 until image.width) {
                    val rgb = image.getRGB(x, y)
                    out.write(rgb shr 16 and 0xFF); out.write(rgb shr 8 and 0xFF); out.write(rgb and 0xFF)
                }
            }
        }
        val djvu = File(dir, "book.djvu")
        // c44 encodes the PPM into book.djvu; stderr is merged into stdout, and an exit code of 0
        // is required before the file is opened.
        assertEquals(0, ProcessBuilder(c44.path, ppm.path, djvu.path).redirectErrorStream(true).start().waitFor())
        PageSource.open(djvu, "DJVU").use { source ->
            assertIs<DocumentPageSource>(source)
            assertEquals(1, source.pageCount)
            // The page size is the 120 by 180 pixels of the encoded picture.
            assertEquals(120.0 to 180.0, source.getPageSize(0))
            // DjVu pages are drawn at their own resolution or subsampled from it, never enlarged.
            assertEquals(60, source.renderPageScaled(0, 60)?.width)
        }
    }

    @Test
    fun `a PDF with a password opens only once its password is given`() {
        val file = pdf("locked.pdf", protect = "secret")
        try {
            // Opening without a password throws, and the exception carries the file that asked for
            // one.
            val error = assertFailsWith<PdfPasswordManager.PasswordRequiredException> { PageSource.open(file, "PDF") }
            assertEquals(file, error.source)
            // A wrong password is not kept, so the book still asks.
            assertFalse(PdfLoader.unlockWithPassword("guess", file, false))
            assertFailsWith<PdfPasswordManager.PasswordRequiredException> { PageSource.open(file, "PDF") }
            // The right password returns true, and after it the same file opens with both of its
            // pages.
            assertTrue(PdfLoader.unlockWithPassword("secret", file, false))
            PageSource.open(file, "PDF").use { assertEquals(2, it.pageCount) }
        } finally {
            // Runs whether or not the assertions pass, so the password given above is not left
            // remembered after this test.
            PdfPasswordManager.forgetPassword(file)
        }
    }
}
