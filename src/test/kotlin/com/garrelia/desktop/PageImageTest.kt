package com.garrelia.desktop

import java.awt.Color
import java.awt.Rectangle
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame

/** Cutting the part of a page that is in view out of its picture, and sizing pictures down. */
class PageImageTest {
    private fun png(width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { color = Color.GREEN; fillRect(0, 0, width, height); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    @Test
    fun `a window of the page maps outward onto the picture's pixels`() {
        // A 1500-wide picture on a 1000-wide grid: 101..201 covers 151..302.
        assertEquals(Rectangle(151, 0, 151, 100), ImageLoader.mapRegion(1500, 100, 1000, 100, 101, 0, 201, 100))
        // A window outside the picture, or one that is empty, gives nothing.
        assertNull(ImageLoader.mapRegion(100, 100, 100, 100, 200, 0, 300, 50))
        assertNull(ImageLoader.decodeRegion(png(10, 10), 10, 10, 5, 5, 5, 9))
    }

    @Test
    fun `the window is read at no more than the size it is shown at`() {
        val region = assertNotNull(ImageLoader.decodeRegion(png(800, 600), 200, 150, 50, 50, 100, 100))
        // 200 by 150 grid units over 800 by 600 pixels: four pixels a unit, read one in four.
        assertEquals(50f, region.left)
        assertEquals(100f, region.bottom)
        assertEquals(50, region.image.width)
    }

    @Test
    fun `pictures for a manuscript are brought down to screen size as JPEG, other bytes are kept`() {
        val big = screenSizedJPEG(png(4096, 1024))
        val image = ImageIO.read(big.inputStream())
        // Without a screen the longer side is held to 2048.
        assertEquals(2048, image.width)
        assertEquals(512, image.height)
        val notAPicture = "hello".toByteArray()
        assertSame(notAPicture, screenSizedJPEG(notAPicture))
    }
}
