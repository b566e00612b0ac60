/*
 * Checks resizeToJpeg and orientationTransform on in-memory data. A transparent PNG is encoded,
 * shrunk and read back, and a transform's mapping of points is compared with the expected corners.
 */
package com.garrelia.desktop

import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The pictures behind the words: scaled down, made JPEG, turned upright. */
class ReadingThemePictureTest {
    @Test
    fun `a large picture is scaled to the cap and its transparency painted white`() {
        val png = ByteArrayOutputStream().also {
            // A new ARGB image has all pixels zero, so it is fully transparent.
            ImageIO.write(BufferedImage(3000, 1500, BufferedImage.TYPE_INT_ARGB), "png", it)
        }.toByteArray()
        val jpeg = assertNotNull(resizeToJpeg(png))
        val image = ImageIO.read(ByteArrayInputStream(jpeg))
        assertEquals(2400, image.width)
        // The aspect ratio is kept: 3000 × 0.8 = 2400 and 1500 × 0.8 = 1200.
        assertEquals(1200, image.height)
        val rgb = image.getRGB(1200, 600)
        // Each channel must be at least 250, near white, which allows for JPEG loss.
        assertTrue(listOf(rgb shr 16, rgb shr 8, rgb).all { (it and 0xFF) >= 250 })
    }

    @Test
    fun `bytes that are no picture give nothing`() {
        assertNull(resizeToJpeg(byteArrayOf(1, 2, 3)))
    }

    @Test
    fun `the EXIF orientations that rotate turn the picture upright`() {
        fun map(orientation: Int, x: Double, y: Double): Pair<Double, Double> {
            val p = orientationTransform(orientation, 100.0, 50.0).transform(Point2D.Double(x, y), null)
            // Rounding absorbs floating-point error from the transform.
            return Math.round(p.x).toDouble() to Math.round(p.y).toDouble()
        }
        // 6 is turned a quarter clockwise: (x, y) lands on (w − y, x).
        assertEquals(100.0 to 0.0, map(6, 0.0, 0.0))
        // For a width of 100, (5, 10) maps to (100 − 10, 5) = (90, 5).
        assertEquals(90.0 to 5.0, map(6, 5.0, 10.0))
        // 3 is upside down.
        assertEquals(100.0 to 50.0, map(3, 0.0, 0.0))
        // 1 is upright already.
        assertEquals(7.0 to 8.0, map(1, 7.0, 8.0))
    }
}
