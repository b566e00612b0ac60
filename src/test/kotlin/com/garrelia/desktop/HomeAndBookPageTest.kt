package com.garrelia.desktop

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.model.BookRecord
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.UUID
import javax.imageio.ImageIO
import org.jetbrains.skia.Bitmap
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue

/** Cover tiles, the merge of duplicates with the kept book's details, and the book page's title band. */
class HomeAndBookPageTest {
    private val controller = LibraryController()
    private val folder = Files.createTempDirectory("home-and-book-page").toFile()
    private val added = mutableListOf<BookRecord>()

    @AfterTest
    fun cleanUp() {
        added.forEach { book -> controller.allBooks.filter { it.id == book.id }.forEach(controller::removeBook) }
        folder.deleteRecursively()
    }

    /** A book whose cover is a plain picture of [rgb]. */
    private fun bookWithCover(title: String, rgb: Int): BookRecord {
        val picture = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 60) for (y in 0 until 90) picture.setRGB(x, y, rgb)
        val file = File(folder, "$title.png").also { ImageIO.write(picture, "png", it) }
        return BookRecord(id = "cover-" + UUID.randomUUID(), title = title, libraryID = "local:", coverURL = file.toURI().toString())
    }

    /** Draws the scene until [done] holds for the picture (loading runs in the background), or 10 seconds pass. */
    private fun drawUntil(scene: ImageComposeScene, done: (Bitmap) -> Boolean): Bitmap {
        var picture = Bitmap.makeFromImage(scene.render())
        repeat(200) {
            if (done(picture)) return picture
            Thread.sleep(50)
            picture = Bitmap.makeFromImage(scene.render())
        }
        return picture
    }

    private fun scene(content: @Composable () -> Unit) = ImageComposeScene(1200, 900) {
        CompositionLocalProvider(LocalAppState provides controller, LocalActions provides NavigationState(), content = content)
    }

    private fun isRed(color: Int) = (color shr 16 and 0xFF) > 200 && (color shr 8 and 0xFF) < 60
    private fun isBlue(color: Int) = (color and 0xFF) > 150 && (color shr 16 and 0xFF) < 100 && (color shr 8 and 0xFF) < 100

    @Test
    fun `a cover tile given another book shows that book's picture, not the one before`() {
        val red = bookWithCover("Red Harbour", 0xE01010)
        val blue = bookWithCover("Blue Harbour", 0x1010E0)
        val shown = mutableStateOf(red)
        val scene = scene { Cover(shown.value, Modifier.width(120.dp)) }
        try {
            assertTrue(isRed(drawUntil(scene) { isRed(it.getColor(40, 60)) }.getColor(40, 60)))
            // The tile stays; the book that stands in it changes, as when Pin reorders Continue Reading.
            shown.value = blue
            val color = drawUntil(scene) { isBlue(it.getColor(40, 60)) }.getColor(40, 60)
            assertTrue(isBlue(color), "the tile still shows #%06X".format(color and 0xFFFFFF))
        } finally {
            scene.close()
        }
    }
}
