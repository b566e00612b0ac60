package com.garrelia.core.djvu

import java.io.File
import java.nio.file.Files
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** Pages are made with djvulibre-bin (cjb2, c44, djvm, ddjvu). */
class DjvuPageRendererTest {
    private val dir: File = Files.createTempDirectory("formats-djvu").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), "${command.joinToString(" ")}: $output")
    }

    /** A bilevel page with a frame, a filled block and a diagonal, as a PBM file. */
    private fun blackAt(x: Int, y: Int): Boolean =
        x < 4 || y < 4 || x >= 156 || y >= 96 || (x in 20..59 && y in 30..69) || (x in 80..139 && abs((x - 80) - (y - 20)) < 3)

    private fun writePbm(name: String): File {
        val width = 160
        val height = 100
        val rowBytes = (width + 7) / 8
        val bits = ByteArray(rowBytes * height)
        for (y in 0 until height) for (x in 0 until width) {
            if (blackAt(x, y)) bits[y * rowBytes + x / 8] = (bits[y * rowBytes + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
        }
        return File(dir, name).apply { writeBytes("P4\n$width $height\n".toByteArray() + bits) }
    }

    /** A picture of [width] x [height] as a PPM file, coloured by [colour] (RGB packed in an Int). */
    private fun writePpm(name: String, width: Int, height: Int, colour: (Int, Int) -> Int): File {
        val rgb = ByteArray(width * height * 3)
        for (y in 0 until height) for (x in 0 until width) {
            val c = colour(x, y)
            val i = (y * width + x) * 3
            rgb[i] = (c shr 16).toByte()
            rgb[i + 1] = (c shr 8).toByte()
            rgb[i + 2] = c.toByte()
        }
        return File(dir, name).apply { writeBytes("P6\n$width $height\n255\n".toByteArray() + rgb) }
    }

    /** A colour gradient with a dark disc, for the wavelet coder. */
    private val photo = { x: Int, y: Int ->
        if ((x - 40) * (x - 40) + (y - 30) * (y - 30) < 400) 0x1E285A else ((x * 255 / 90) shl 16) or ((y * 255 / 70) shl 8) or 128
    }

    /** Two coloured blocks and a black diagonal on white, for the palette coder. */
    private val drawing = { x: Int, y: Int ->
        when {
            x in 10 until 50 && y in 10 until 40 -> 0xC80000
            x in 60 until 110 && y in 30 until 70 -> 0x0000B4
            abs(x - y) < 2 -> 0x000000
            else -> 0xFFFFFF
        }
    }

    /** Reads a binary PPM written by ddjvu: width, height and RGB bytes. */
    private fun readPpm(file: File): Triple<Int, Int, ByteArray> {
        val bytes = file.readBytes()
        var pos = 0
        // Magic, width, height and maximum value, each followed by one whitespace byte.
        val fields = (0 until 4).map {
            val start = pos
            while (!bytes[pos].toInt().toChar().isWhitespace()) pos++
            String(bytes, start, pos++ - start)
        }
        return Triple(fields[1].toInt(), fields[2].toInt(), bytes.copyOfRange(pos, bytes.size))
    }

    @Test
    fun `a bilevel page renders its mask pixel for pixel`() {
        writePbm("page.pbm")
        run("cjb2", "-dpi", "150", "page.pbm", "page.djvu")
        val renderer = DjvuPageRenderer(File(dir, "page.djvu"), null)
        assertEquals(1, renderer.pageCount)
        assertEquals(160 to 100, renderer.getPageSize(0))
        assertEquals(150, renderer.getDpi(0))

        val image = renderer.renderSubsampled(0, 1)!!
        assertEquals(160, image.width)
        assertEquals(100, image.height)
        for (y in 0 until 100) for (x in 0 until 160) {
            val grey = image.rgb[(y * 160 + x) * 3].toInt() and 0xFF
            assertEquals(if (blackAt(x, y)) 0 else 255, grey, "pixel $x,$y")
        }
        // Subsampled by 4, the 40 x 40 block is solid black and the blank area white.
        val small = renderer.renderSubsampled(0, 4)!!
        assertEquals(40 to 25, small.width to small.height)
        assertEquals(0, small.rgb[(10 * 40 + 10) * 3].toInt() and 0xFF)
        assertEquals(255, small.rgb[(20 * 40 + 10) * 3].toInt() and 0xFF)
    }

    @Test
    fun `wavelet and palette pages match djvulibre's own rendering`() {
        writePpm("photo.ppm", 90, 70, photo)
        run("c44", "-dpi", "100", "photo.ppm", "photo.djvu")
        writePpm("drawing.ppm", 120, 80, drawing)
        // A JB2 mask with a palette of foreground colours over a wavelet background.
        run("cpaldjvu", "drawing.ppm", "drawing.djvu")
        for (name in listOf("photo", "drawing")) {
            run("ddjvu", "-format=ppm", "$name.djvu", "$name-expected.ppm")
            val (width, height, expected) = readPpm(File(dir, "$name-expected.ppm"))
            val image = DjvuPageRenderer(File(dir, "$name.djvu"), null).renderSubsampled(0, 1)!!
            assertEquals(width to height, image.width to image.height)
            assertContentEquals(expected, image.rgb, name)
        }
    }

    @Test
    fun `a bundled document lists its pages through the compressed directory`() {
        writePbm("one.pbm")
        run("cjb2", "one.pbm", "one.djvu")
        writePpm("two.ppm", 60, 80, photo)
        run("c44", "two.ppm", "two.djvu")
        run("djvm", "-c", "book.djvu", "one.djvu", "two.djvu")

        val renderer = DjvuPageRenderer(File(dir, "book.djvu"), null)
        assertEquals(2, renderer.pageCount)
        assertEquals(160 to 100, renderer.getPageSize(0))
        assertEquals(60 to 80, renderer.getPageSize(1))
        val second = renderer.renderScaled(1, 40)!!
        assertEquals(30 to 40, second.width to second.height)
        // Past the last page there is nothing to render.
        assertEquals(null, renderer.renderSubsampled(2, 1))
    }

    @Test
    fun `files that are not DjVu are refused`() {
        val other = File(dir, "other.djvu").apply { writeBytes("%PDF-1.4\n".toByteArray()) }
        assertFailsWith<DjvuDocument.DjvuFormatException> { DjvuPageRenderer(other, null) }
        val noPages = File(dir, "empty.djvu").apply { writeBytes("AT&TFORM\u0000\u0000\u0000\u0004DJVI".toByteArray()) }
        assertFailsWith<DjvuDocument.DjvuFormatException> { DjvuPageRenderer(noPages, null) }
    }
}
