/*
 * Starts the real program as a child JVM in a temporary folder, with the test classpath and
 * headless AWT, and checks what it does with command-line arguments. It must hand paths and links
 * to a copy already running, and reject a self-check missing its folder. Other tests drive a
 * LibraryController directly: launch errors, reopening the book left open, and folder-library
 * books counting as downloaded. The window's title bar is rendered in an ImageComposeScene to
 * check that a click opens a menu. The temporary folder is deleted after each test.
 */
package com.garrelia.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.client.ConnectionState
import com.garrelia.core.model.BookRecord
import com.garrelia.core.storage.FtpDrive.Encryption
import com.garrelia.core.storage.StorageLibrary
import java.io.File
import java.net.ConnectException
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The program's start on the command line, and what the main window keeps from one start to the next. */
class StartAndWindowTest {
    /**
     * The child process runs in this folder, so relative paths given to it resolve here.
     */
    private val folder = Files.createTempDirectory("start-folder").toFile()

    @AfterTest
    fun cleanUp() {
        folder.deleteRecursively()
    }

    /** The program itself, started in [folder] with [args], as a user starts it from a terminal. */
    private fun start(vararg args: String): Process = ProcessBuilder(
        ProcessHandle.current().info().command().get(), "-Djava.awt.headless=true",
        "-cp", System.getProperty("java.class.path"), "com.garrelia.desktop.MainKt", *args,
    ).directory(folder).redirectErrorStream(true).start()

    @Test
    fun `a second start in another folder hands over its relative path as that folder's file`() {
        // The guard uses AppDirectories.stateDir, the folder where the started program looks for a
        // running copy.
        val running = SingleInstanceGuard(AppDirectories.stateDir)
        val received = LinkedBlockingQueue<List<String>>()
        try {
            assertTrue(running.sendOrListen(emptyList(), { received.put(it) }))
            // A relative file path and a link, which the child must hand over before it exits.
            val second = start("sub/book.epub", "calibrewebreader:read?q=dune")
            assertTrue(second.waitFor(60, TimeUnit.SECONDS))
            // Exit 0 after handing over, with no window opened.
            assertEquals(0, second.exitValue())
            // The running copy is in another folder: the path reaches it whole, the link as it was.
            assertEquals(
                listOf(File(folder, "sub/book.epub").absolutePath, "calibrewebreader:read?q=dune"),
                received.poll(10, TimeUnit.SECONDS),
            )
        } finally {
            // Closed in finally, so a failed assertion leaves no listener behind.
            running.close()
        }
    }

    @Test
    fun `the screens self-check without its folder prints the usage line and exits 2`() {
        val check = start("--self-check=screens")
        // Output is read to its end before waiting, so the child cannot block on a full pipe.
        // stderr is merged into it by start.
        val said = check.inputStream.bufferedReader().readText()
        assertTrue(check.waitFor(60, TimeUnit.SECONDS))
        // The program's output serves as the failure message.
        assertEquals(2, check.exitValue(), said)
        assertTrue(said.startsWith("usage: "), said)
    }

    @Test
    fun `a missing file given at the start is named as not added, with its own error and not the server's`() {
        val controller = LibraryController()
        // An absolute path into the temporary folder, naming a file that does not exist.
        controller.handleLaunchArguments(listOf(File(folder, "nope.epub").path), NavigationState())
        val deadline = System.currentTimeMillis() + 30_000
        // The error may come later, so this polls every 100 ms for up to 30 seconds until it names
        // the file.
        while (controller.errorText?.contains("nope.epub") != true && System.currentTimeMillis() < deadline) Thread.sleep(100)
        val message = assertNotNull(controller.errorText)
        // The file is named after a "Not added:" line and followed by its own error text.
        assertTrue(message.startsWith("Not added:\nnope.epub: "), message)
        assertFalse("server" in message, message)
        // A server that cannot be reached is still said to be so.
        assertEquals(ConnectionState.ServerDown, ConnectionState.fromThrowable(ConnectException("refused")))
    }

    @Test
    fun `a book closed by hand is not opened again at the next start, one left open is`() {
        val controller = LibraryController()
        // libraryID "local:", with no server account behind it.
        val book = BookRecord(id = "left-open", title = "Left Open", libraryID = "local:")
        controller.rememberOpen(book)
        // takeReopenId gives the key of the book left open.
        assertEquals(book.key, controller.takeReopenId())
        // Closing the reader (Ctrl+W) forgets the book.
        controller.rememberOpen(book)
        // forgetIfOpen clears it, so nothing is left to reopen.
        controller.forgetIfOpen(book)
        assertNull(controller.takeReopenId())
    }

    @Test
    fun `Downloaded Books lists a folder library's book once its file is downloaded`() = runBlocking<Unit> {
        val controller = LibraryController()
        File(folder, "books").mkdirs()
        File(folder, "books/tale.txt").writeText("Once upon a time.\n")
        // A folder library over the books folder, with the other settings empty or off.
        val library = StorageLibrary.create(
            StorageLibrary.StorageType.folder, "Shelf Folder", File(folder, "books").path, "",
            ConnectionSecurity.automatic, Encryption.none, null,
        )
        try {
            // The scan finds the one text file.
            assertEquals(1, controller.storageLibraries.addAndScan(library, null))
            val book = controller.storageLibraries.booksFor(library.id).single()
            assertFalse(book in controller.downloadedBooks)
            // Exporting downloads a copy of the file, after which the book counts as downloaded.
            val copy = assertNotNull(controller.exportBookFile(book))
            assertTrue(book in controller.downloadedBooks)
            // The copy's folder is removed here, and the library itself in finally.
            copy.parentFile.deleteRecursively()
        } finally {
            controller.storageLibraries.removeLibrary(library.id)
        }
    }

    @Test
    fun `a click on a menu heading of the window's own title bar opens its menu and leaves it open`() {
        // A title bar with one menu, Books, holding one row, Open.
        val bar = TitleBarModel({ listOf(ShortcutMenus.ShownMenu("Books", listOf(ShortcutMenus.MenuRow("Open", true, "", null)))) }, {})
        val actions = object : TitleBarCallbacks {
            override fun minimize() {}
            override fun maximizeOrRestore() {}
            override fun close() {}
            override fun openWindowMenu() {}
            override fun startDrag() {}
        }
        // Renders the title bar alone in an 800 by 40 scene, with callbacks that do nothing.
        val scene = ImageComposeScene(800, 40) { WindowTitleBar(bar, "Title", false, true, false, null, actions) }
        try {
            scene.render()
            // Flattens the semantics tree so the heading can be found by its content description.
            fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
            val heading = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
                .first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Books") == true }
            // Press and release land 100 ms apart on the heading's centre, with a render after
            // each so the input is processed.
            scene.sendPointerEvent(PointerEventType.Press, heading.boundsInRoot.center, timeMillis = 1_000)
            scene.render()
            scene.sendPointerEvent(PointerEventType.Release, heading.boundsInRoot.center, timeMillis = 1_100)
            scene.render()
            // selectedIndex 0 means the first menu, Books, is open after the release.
            assertEquals(0, bar.handler.selectedIndex)
        } finally {
            scene.close()
        }
    }
}
