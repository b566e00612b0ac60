/*
 * Renders composables off screen in an ImageComposeScene, supplying the test's LibraryController
 * and a new NavigationState as composition locals. The results are checked either by pixel colours
 * in the rendered bitmap or by semantics nodes whose actions the test invokes. Cover pictures are
 * solid-colour PNGs in a temp folder, so one pixel's colour tells which book's cover is drawn.
 * Covers load in the background, so drawUntil keeps rendering until a pixel test holds. Books a
 * test adds go into added and are removed after each test, together with the folder.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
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
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Cover tiles, the merge of duplicates with the kept book's details, and the book page's title band. */
class HomeAndBookPageTest {
    private val controller = LibraryController()
    private val folder = Files.createTempDirectory("home-and-book-page").toFile()
    /**
     * Books added by a test; cleanUp removes them from the library.
     */
    private val added = mutableListOf<BookRecord>()

    @AfterTest
    fun cleanUp() {
        // Filtering allBooks by id removes only the copies still present, so a copy already
        // deleted by a merge is not removed a second time.
        added.forEach { book -> controller.allBooks.filter { it.id == book.id }.forEach(controller::removeBook) }
        folder.deleteRecursively()
    }

    /** A book whose cover is a plain picture of [rgb]. */
    private fun bookWithCover(title: String, rgb: Int): BookRecord {
        val picture = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
        // Every pixel of the 60 by 90 picture is set to the same colour, so any sampled point
        // gives rgb.
        for (x in 0 until 60) for (y in 0 until 90) picture.setRGB(x, y, rgb)
        val file = File(folder, "$title.png").also { ImageIO.write(picture, "png", it) }
        // The random id keeps books from separate calls apart, even when they share a title.
        return BookRecord(id = "cover-" + UUID.randomUUID(), title = title, libraryID = "local:", coverURL = file.toURI().toString())
    }

    /** Draws the scene until [done] holds for the picture (loading runs in the background), or 10 seconds pass. */
    private fun drawUntil(scene: ImageComposeScene, done: (Bitmap) -> Boolean): Bitmap {
        // After a first render there are at most 200 retries 50 ms apart, about 10 seconds. If
        // done never holds, the last picture is returned so the caller's assertion can report the
        // colour it found.
        var picture = Bitmap.makeFromImage(scene.render())
        repeat(200) {
            if (done(picture)) return picture
            Thread.sleep(50)
            picture = Bitmap.makeFromImage(scene.render())
        }
        return picture
    }

    /**
     * A 1200 by 900 scene; wrapping the content makes LocalAppState and LocalActions resolve for
     * every composable inside it.
     */
    private fun scene(content: @Composable () -> Unit) = ImageComposeScene(1200, 900) {
        CompositionLocalProvider(LocalAppState provides controller, LocalActions provides NavigationState(), content = content)
    }

    /** Every node of the scene's merged semantics, dialogs included. */
    private fun nodes(scene: ImageComposeScene): List<SemanticsNode> {
        // Depth first: the node itself, then each child's whole subtree in order.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // One root is walked for each semantics owner, and the lists are joined in owner order.
        return scene.semanticsOwners.flatMap { all(it.rootSemanticsNode) }
    }

    /**
     * True when any of the node's Text values equals text exactly; a node with no Text gives null
     * and so false.
     */
    private fun SemanticsNode.says(text: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    /**
     * Colours are packed as 0xRRGGBB, so shr 16 and 0xFF is red and shr 8 and 0xFF is green.
     * 0xE01010 gives red 224 and green 16, which passes red above 200 and green below 60.
     */
    private fun isRed(color: Int) = (color shr 16 and 0xFF) > 200 && (color shr 8 and 0xFF) < 60
    /**
     * Blue is the low byte. 0x1010E0 gives blue 224 with red and green 16, which passes blue above
     * 150 with both others below 100.
     */
    private fun isBlue(color: Int) = (color and 0xFF) > 150 && (color shr 16 and 0xFF) < 100 && (color shr 8 and 0xFF) < 100

    @Test
    fun `a cover tile given another book shows that book's picture, not the one before`() {
        val red = bookWithCover("Red Harbour", 0xE01010)
        val blue = bookWithCover("Blue Harbour", 0x1010E0)
        val shown = mutableStateOf(red)
        // The tile is 120 dp wide, so the sampled point 40, 60 falls inside the cover.
        val scene = scene { Cover(shown.value, Modifier.width(120.dp)) }
        try {
            // The red cover is waited for first, so the change that follows starts from a red
            // picture already drawn.
            assertTrue(isRed(drawUntil(scene) { isRed(it.getColor(40, 60)) }.getColor(40, 60)))
            // The tile stays; the book that stands in it changes, as when Pin reorders Continue Reading.
            shown.value = blue
            val color = drawUntil(scene) { isBlue(it.getColor(40, 60)) }.getColor(40, 60)
            assertTrue(isBlue(color), "the tile still shows #%06X".format(color and 0xFFFFFF))
        } finally {
            scene.close()
        }
    }

    @Test
    fun `Keep This, Merge the Rest gives the kept book the title and authors entered and its copies' formats`() {
        // The random suffix gives this test's duplicate group a title no other group on screen
        // has.
        val name = "Harbour Lights " + UUID.randomUUID()
        // Two copies, a .txt and an .html with the same text and name, are created from files,
        // added to the library and tracked for cleanup.
        val copies = listOf("$name.txt", "$name.html").map { file ->
            controller.createRecordFromFile(File(folder, file).apply { writeText("The lights came on one by one.\n") })
                .also { controller.addBook(it); added += it }
        }
        val scene = scene { DuplicatesScreen() }
        try {
            scene.render()
            // The button clicked is the nearest Keep This, Merge the Rest below this group's
            // title, so another group's button is never used.
            val group = nodes(scene).first { it.says(name) }.boundsInRoot.top
            val keep = nodes(scene).filter { it.says("Keep This, Merge the Rest") && it.boundsInRoot.top > group }.minBy { it.boundsInRoot.top }
            keep.config[SemanticsActions.OnClick].action!!()
            scene.render()
            // A field is the node that shows the label and also accepts SetText. That picks the
            // editable field over a plain text label.
            fun field(label: String) = assertNotNull(nodes(scene).firstOrNull { it.says(label) && SemanticsActions.SetText in it.config }, "no $label field")
            field("Title").config[SemanticsActions.SetText].action!!(AnnotatedString("Harbour Lights (Complete)"))
            // Both authors are typed as one string joined by &, and the assertion expects two
            // authors back, so the split happens in the merge.
            field("Authors").config[SemanticsActions.SetText].action!!(AnnotatedString("Ann Keeper & Bo Pilot"))
            scene.render()
            // Only a node with a click action counts, so a plain Merge label is skipped.
            nodes(scene).first { it.says("Merge") && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
            var waited = 0
            // The merge completes in the background. The loop renders every 50 ms until at most
            // one copy's id remains, for at most 200 tries.
            while (controller.allBooks.count { book -> copies.any { it.id == book.id } } > 1 && waited++ < 200) { Thread.sleep(50); scene.render() }
        } finally {
            scene.close()
        }
        // single fails if both copies remain or none does.
        val merged = controller.allBooks.filter { book -> copies.any { it.id == book.id } }.single()
        assertEquals("Harbour Lights (Complete)" to listOf("Ann Keeper", "Bo Pilot"), merged.title to merged.authors)
        // The kept book's formats must equal the union of both copies' formats, here txt and html.
        assertEquals(copies.flatMap { it.files }.map { it.formatName }.toSet(), merged.files.map { it.formatName }.toSet())
    }

    @Test
    fun `the book page's title stands on a band in the cover's colours`() {
        val book = bookWithCover("Blue Harbour", 0x1010E0)
        val scene = scene { BookDetailsScreen(book) }
        try {
            scene.render()
            // The page's own title, under the bar's.
            val title = nodes(scene).filter { it.says("Blue Harbour") }.maxBy { it.boundsInRoot.top }.boundsInRoot
            // The pixel checked is 4 pixels inside the title's right end, at its mid-height.
            val x = title.right.toInt() - 4
            val y = title.center.y.toInt()
            val color = drawUntil(scene) { isBlue(it.getColor(x, y)) }.getColor(x, y)
            assertTrue(isBlue(color), "behind the title: #%06X".format(color and 0xFFFFFF))
        } finally {
            scene.close()
        }
    }
}
