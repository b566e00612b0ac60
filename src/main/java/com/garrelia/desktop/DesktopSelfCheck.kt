package com.garrelia.desktop

import ai.onnxruntime.OrtEnvironment
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.garrelia.core.localization.LocaleSettings
import com.garrelia.core.readers.DeviceUnlock
import com.garrelia.core.readers.EmojiCatalog
import com.garrelia.core.readers.IntegrityChecker
import com.garrelia.core.readers.ReadersClient
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.io.File
import java.sql.DriverManager
import java.util.jar.JarFile
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.bytedeco.ffmpeg.global.avutil

/**
 * Self-check of the running copy: runs each part of the app and each library it needs
 * once and prints, for each, `ok` with what it made or loaded, or `FAIL` with the error.
 * It can also draw the main screens and every book in the library to PNG files.
 */
object DesktopSelfCheck {
    /**
     * Runs the checks and returns 0 when all passed, else 1. [full] adds the native
     * libraries; [screenDir], when given, receives the drawn screens after [importFiles]
     * have been imported.
     */
    fun runSelfCheck(
        full: Boolean,
        screenDir: File?,
        importFiles: List<File>,
    ): Int {
        var failures = 0
        fun check(name: String, block: () -> Any?) {
            // runCatching catches every Throwable, so an Error such as UnsatisfiedLinkError from a
            // native library is counted as a failure instead of ending the run.
            runCatching(block)
                .onSuccess { println("ok    $name: $it") }
                .onFailure {
                    failures++
                    println("FAIL  $name: $it")
                }
        }
        check("copy") {
            if (!IntegrityChecker.isVerified) "changed (not signed by Calibre Reader's key)"
            else "signed by Calibre Reader"
        }
        // Reports only whether an ID can be read, never the ID itself.
        check("machine ID") {
            if (MachineId.machineIdSource.title != null) "read (unlocks bound to this computer)"
            else "unreadable (unlocks not bound, as before)"
        }
        check("screen readers") { AccessBridgeDetector.resolveAssistiveTechnologies() }
        // The implementation version comes from the jar manifest and is null when running from a
        // class directory.
        check("version") { DesktopSelfCheck::class.java.getPackage()?.getImplementationVersion() ?: "unknown" }
        check("interface texts") {
            val count = LocaleSettings.texts("de").size

            // This resolves to the standard library's check, because the local check takes a
            // String first; a failed condition throws IllegalStateException, which the enclosing
            // check reports as FAIL.
            check(count > 1000) { "only $count German texts" }
            count
        }
        check("emoji") {
            val count = EmojiCatalog.allEmojis.size

            // Same standard check with no message, so a short catalog shows only "Check failed."
            check(count > 1000)
            count
        }
        // Round-trips a DeviceUnlock through the readers client's JSON configuration.
        check("JSON") {
            val unlock =
                DeviceUnlock(
                    token = "crt1.a.b",
                    code = "CR-AAAA-BBBB-CCCC",
                    redeemedAt = "2026-11-16T00:00:00Z",
                )

            val restored =
                ReadersClient.json.decodeFromString(
                    DeviceUnlock.serializer(),
                    ReadersClient.json.encodeToString(DeviceUnlock.serializer(), unlock),
                )

            check(restored == unlock)

            "round trip"
        }
        check("own classes") { verifyClasses() }
        check("PDF") {
            PDDocument()
                .use { document ->
                    document.addPage(PDPage())

                    "${document.numberOfPages} page made"
                }
        }
        // Loads each library's entry class without initializing it.
        listOf(
            "org.sqlite.JDBC",
            "ai.onnxruntime.OrtEnvironment",
            "org.bytedeco.ffmpeg.global.avformat",
            "dev.onvoid.webrtc.PeerConnectionFactory",
            "org.jetbrains.skia.Surface",
            "androidx.compose.ui.ImageComposeScene",
        ).forEach { started ->
            check("class $started") {
                // Passing false skips static initializers, so this proves only that the class is
                // on the class path, without loading any native code.
                Class.forName(started, false, DesktopSelfCheck::class.java.classLoader).simpleName
            }
        }
        if (full) {
            check("SQLite") {
                // An in-memory database leaves nothing on disk.
                DriverManager.getConnection("jdbc:sqlite::memory:").use { connection ->
                    connection.createStatement().executeQuery("select sqlite_version()").use { result ->
                        result.next()
                        result.getString(1)
                    }
                }
            }
            check("ONNX Runtime") { OrtEnvironment.getEnvironment().let { "environment made" } }
            check("FFmpeg") { avutil.av_version_info().string }
            // The factory is disposed at once; only its creation is being tested.
            // Made as the transport makes it, with the headless sound module: the default one ends the
            // program on a computer without sound.
            check("WebRTC") { PeerConnectionFactory(HeadlessAudioDeviceModule()).also { it.dispose() }.let { "factory made" } }
            check("Vosk") {
                if (VoskLoader::class.java.getResource(VoskLoader.libraryName) != null) {
                    VoskLoader.instance.let { "library loaded" }
                } else {
                    "none for this system: Read Along places audiobooks by their chapters"
                }
            }
            check("drawing") {
                // The scene is closed in finally so its native surface is freed even when
                // rendering throws.
                val scene = ImageComposeScene(width = 320, height = 80, content = { BasicText("Calibre Reader") })
                try {
                    val image = scene.render()
                    "${image.width}×${image.height} drawn"
                } finally {
                    scene.close()
                }
            }
        }
        if (screenDir != null) check("screens") { drawScreens(screenDir, importFiles).joinToString(", ") }
        println(if (failures == 0) "all well" else "$failures failed")
        // The return value is meant as the process exit code.
        return if (failures == 0) 0 else 1
    }

    /**
     * Loads every class of the app from the running copy and lists its methods, which
     * fails for a class that cannot be linked. Returns how many were verified.
     */
    fun verifyClasses(): String {
        val loader = DesktopSelfCheck::class.java.classLoader
        // The code source is a directory when run from build output and a jar otherwise; both
        // branches yield slash-separated paths like "com/garrelia/X.class".
        val source = File(DesktopSelfCheck::class.java.protectionDomain.codeSource.location.toURI())
        val entries =
            if (source.isDirectory) {
                source.walk().filter { it.isFile }.map { it.relativeTo(source).invariantSeparatorsPath }.toList()
            } else {
                JarFile(source).use { jar -> jar.entries().iterator().asSequence().map { it.name }.toList() }
            }
        val classes =
            entries
                .filter {
                    it.startsWith("com/garrelia/") && it.endsWith(".class") &&
                        !it.endsWith("package-info.class")
                }.map { it.removeSuffix(".class").replace('/', '.') }
        check(classes.isNotEmpty()) { "none found in $source" }
        val broken =
            classes.mapNotNull { name ->
                try {
                    // Listing declared methods makes the JVM resolve the types in their
                    // signatures, so a class referring to a missing class throws here even though
                    // it is never initialized.
                    Class.forName(name, false, loader).declaredMethods
                    null
                } catch (e: LinkageError) {
                    "$name: ${e.toString().lineSequence().first()}"
                }
            }
        check(broken.isEmpty()) {
            "${broken.size} of ${classes.size} cannot be used: ${broken.take(3).joinToString("; ")}"
        }
        return "${classes.size} verified"
    }

    /**
     * Draws each main screen and each book in the library to a PNG file in [dir], and
     * returns the names of those written.
     */
    private fun drawScreens(
        dir: File,
        importFiles: List<File>,
    ): List<String> {
        dir.mkdirs()
        val demo = LibraryController()
        val taken = mutableListOf<String>()

        fun waitUntil(
            name: String,
            condition: () -> Boolean,
        ) {
            // Each wait gives up after 30 s, polling every 100 ms, and the thrown message names
            // what never happened.
            val deadline = System.currentTimeMillis() + 30_000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "never: $name" }
                Thread.sleep(100)
            }
        }

        fun shoot(
            name: String,
            shown: ActionDispatcher,
        ) {
            val scene =
                ImageComposeScene(
                    width = 1400,
                    height = 900,
                    density = Density(1f),
                    content = {
                        AppTheme(demo) {
                            CompositionLocalProvider(LocalAppState provides demo, LocalActions provides shown) { AppRoot() }
                        }
                    },
                )
            try {
                // Renders a few frames so that background work has time to show up
                // before the picture is taken.
                repeat(30) {
                    scene.render(System.nanoTime())
                    Thread.sleep(100)
                }
                // A null from encodeToData becomes a NullPointerException, which the screens check
                // reports as FAIL.
                File(dir, "$name.png").writeBytes(scene.render(System.nanoTime()).encodeToData()!!.bytes)
                taken += name
            } finally {
                scene.close()
            }
        }

        // The count is taken before importing, so the wait expects it to grow by one per imported
        // file.
        val shelf = demo.recentBooks.size
        if (importFiles.isNotEmpty()) {
            BookImporter.addFiles(demo, importFiles)
            waitUntil("the books imported") { demo.recentBooks.size >= shelf + importFiles.size }
        }
        // The guide is added to the library without waiting for it, so wait here.
        waitUntil("the guide in the library") { demo.recentBooks.any { it.title.contains("Guide") } }

        Thread.sleep(500)
        demo.writeNext(null)

        listOf(
            "home" to AppAction.Home,
            "local-library" to AppAction.Local,
            "settings" to AppAction.Settings,
            "support" to AppAction.Support,
            "friends-sign-in" to AppAction.Friends,
        ).forEach { (name, nav) -> shoot(name, ActionDispatcher().apply { openScreen(nav) }) }
        // Opens each book in the library, draws it and closes it again.
        demo.recentBooks.forEachIndexed { index, book ->
            demo.openBook(book)
            // The book is matched by id, not title, so two books with the same title are not
            // confused.
            waitUntil("${book.title} open") { demo.currentItem?.book?.id == book.id }
            shoot("book-${index + 1}", ActionDispatcher())
            demo.closeSession()
        }
        return taken
    }
}
