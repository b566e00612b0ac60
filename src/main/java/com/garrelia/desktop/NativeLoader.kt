package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import com.garrelia.core.voices.NativeLibraryException
import com.garrelia.core.voices.OnnxSession
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.jar.Manifest
import javax.sound.sampled.AudioSystem

/**
 * Loads the native libraries the desktop voices need, before the JVM asks.
 *
 * On Windows it loads the Microsoft Visual C++ runtime from the JDK or from
 * System32, falling back to the app's own copies of the pieces that are
 * missing, and copies ONNX Runtime's DLLs into a folder under data/natives/
 * so that ONNX Runtime loads from there instead of unpacking itself into the
 * temp directory. On Linux it loads ONNX Runtime early, at the start.
 */
class NativeLoader(
    private val windows: Boolean,
    private val systemRoot: File,
    private val javaHome: File,
    private val folder: File,
    private val tmp: File,
    private val resource: (String) -> InputStream? = ::openResource,
    private val load: (String) -> Unit = System::load,
    private val setProperty: (String, String) -> Unit = ::setSystemProperty,
    /** Whether ONNX Runtime is loaded at the start by [loadEarly] (Linux). */
    private val linux: Boolean = false,
    private val loadOnnx: () -> Unit = ::loadOnnxNative,
) {
    /** Lines collected before a sink is attached. */
    private val pending = mutableListOf<String>()

    /** Whether the Visual C++ runtime has been loaded. */
    private var loaded = false

    /** Whether ONNX Runtime's native path has been set up. */
    private var onnxPathSet = false

    /** Where log lines go. Until one is set, lines are queued. */
    var logger: (String) -> Unit = { line -> synchronized(pending) { pending.add(line) } }
        set(value) {
            field = value
            // Lines queued before the sink was attached go out in the order they were written.
            synchronized(pending) {
                pending.forEach(value)
                pending.clear()
            }
        }

    private val system32Dir: File
        get() = File(systemRoot, "System32")

    private val binDir: File
        get() = File(javaHome, "bin")

    /**
     * Loads the Microsoft Visual C++ runtime on Windows: msvcp140.dll from the
     * JDK's bin folder or from System32, whichever is 14.40 or later, then the
     * app's own copies of vcruntime140_1.dll and msvcp140_1.dll where neither
     * place has them. Throws when no msvcp140.dll of 14.40 or later is found.
     */
    @Synchronized
    fun loadVcRuntime() {
        // On other systems nothing is loaded, and loaded stays false.
        if (!windows || loaded) return
        val candidates = listOf(
            File(binDir, "msvcp140.dll"),
            File(system32Dir, "msvcp140.dll"),
        )
        val versions = candidates.associateWith { readVersion(it) }
        // The JDK's copy wins over System32 when both are 14.40 or later. A file that is missing
        // or has no version never qualifies.
        val chosen = candidates.firstOrNull { versions[it]?.let { version -> isAtLeast1440(version) } == true }
        if (chosen == null) {
            // Only files with a readable version are listed, for example "…\msvcp140.dll
            // 14.38.33135.0".
            val found = versions.entries
                .filter { it.value != null }
                .joinToString(", ") { "${it.key.path} ${it.value!!.joinToString(".")}" }
            logger("msvcp140.dll: none of 14.40 or later (${found.ifEmpty { "none found" }})")
            throw NativeLibraryException(
                if (found.isEmpty())
                    Localizer.localize(
                        "The natural voices need Microsoft's Visual C++ runtime, which is not on this computer. Install Microsoft's Visual C++ Redistributable (x64) from %1\$@, then open the app again.",
                        VC_REDIST_URL,
                    )
                else
                    Localizer.localize(
                        "The natural voices need a newer Microsoft Visual C++ runtime than this computer has (%1\$@). Install Microsoft's Visual C++ Redistributable (x64) from %2\$@, then open the app again.",
                        found,
                        VC_REDIST_URL,
                    ),
                "msvcp140.dll",
            )
        }
        val path: File = chosen
        load(path.absolutePath)
        logger("loaded ${path.path} ${versions[path]!!.joinToString(".")}")
        // Where neither the JDK nor System32 has these two, the app's own copies are loaded.
        if (!File(binDir, "vcruntime140_1.dll").isFile && !File(system32Dir, "vcruntime140_1.dll").isFile)
            // Each DLL is taken from the app only when neither the JDK's bin nor System32 has it.
            loadFromResources("org/bytedeco/javacpp/windows-x86_64/vcruntime140_1.dll")
        if (!File(system32Dir, "msvcp140_1.dll").isFile && !File(binDir, "msvcp140_1.dll").isFile)
            loadFromResources("org/bytedeco/javacpp/windows-x86_64/msvcp140_1.dll")
        // This is set only after every load has succeeded. A throw leaves it false, so a later
        // call tries again.
        loaded = true
    }

    /**
     * Sets up the sound and the natural voices before they are needed: Java Sound's devices, then
     * on Windows the Visual C++ runtime, on Linux ONNX Runtime. A failure is not thrown here.
     */
    fun loadEarly() {
        // Java Sound is asked for its devices before any FFmpeg class loads: the FFmpeg jar brings
        // a libasound of its own, and once that one is loaded Java Sound finds no device.
        runCatching { AudioSystem.getMixerInfo() }
        if (windows) {
            // A failure is swallowed here, but because loaded stays false, the next
            // loadOnnxRuntime call reaches loadVcRuntime again and throws there.
            runCatching { loadVcRuntime() }
            return
        }
        if (!linux) return
        // Only Linux loads ONNX Runtime this early. On other non-Windows systems nothing happens.
        runCatching(loadOnnx).onSuccess { logger("ONNX Runtime loaded at the start, before the window") }
            .onFailure { logger("ONNX Runtime could not be loaded at the start: ${it.javaClass.simpleName}: ${it.message}") }
    }

    private fun loadFromResources(path: String) {
        val copy = extractResource(path)
            ?: throw NativeLibraryException(
                Localizer.localize(
                    "The natural voices need Microsoft's Visual C++ runtime, which is not on this computer. Install Microsoft's Visual C++ Redistributable (x64) from %1\$@, then open the app again.",
                    VC_REDIST_URL,
                ),
                path.substringAfterLast('/'),
            )
        load(copy.absolutePath)
        logger("loaded ${copy.path} (the app's copy)")
    }

    /**
     * On Windows, copies ONNX Runtime's DLLs out of the app into the folder and
     * points ONNX Runtime at it. If any copy fails, ONNX Runtime unpacks itself
     * as usual.
     */
    @Synchronized
    fun loadOnnxRuntime() {
        if (!windows) return
        loadVcRuntime()
        // This is also set when the copies fail, so the extraction is attempted once per instance
        // and never retried.
        if (onnxPathSet) return
        deleteStaleTempDirs()
        val copies = onnxDlls.map { extractResource("ai/onnxruntime/native/win-x64/$it") }
        // The property is set only when all three DLLs are in the folder. Otherwise ONNX Runtime
        // is left to unpack itself.
        if (copies.all { it != null }) {
            setProperty("onnxruntime.native.path", folder.absolutePath)
            logger("ONNX Runtime from ${folder.path}")
        } else {
            logger("ONNX Runtime's DLLs could not be put in ${folder.path}: it unpacks itself")
        }
        onnxPathSet = true
    }

    /**
     * Copies a resource into the folder under its file name, unless a file
     * with the same bytes is there already. The copy is written to a ".part"
     * file first and then moved into place, so no one sees half a file.
     * Returns null when the resource is missing or the copy fails.
     */
    private fun extractResource(path: String): File? = runCatching {
        // A missing resource returns null straight from extractResource and logs nothing.
        val bytes = resource(path)?.use { it.readBytes() } ?: return null
        val destination = File(folder, path.substringAfterLast('/'))
        // Sizes are compared before contents, so a differing file is not read. An identical file
        // is reused without being rewritten.
        if (destination.isFile && destination.length() == bytes.size.toLong()
            && destination.readBytes().contentEquals(bytes)
        ) return destination
        folder.mkdirs()
        val part = File(folder, "${destination.name}.part")
        part.writeBytes(bytes)
        // REPLACE_EXISTING lets the move overwrite an older file of the same name.
        Files.move(
            part.toPath(),
            destination.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
        destination
    }.onFailure { logger("could not copy $path: ${it.message}") }.getOrNull()

    /**
     * Deletes the "onnxruntime-java" folders ONNX Runtime left in the temp
     * directory that were last modified more than an hour ago.
     */
    private fun deleteStaleTempDirs() {
        // With leftToItself at 3,600,000 ms, only folders last modified more than an hour ago are
        // deleted. Younger ones are kept.
        val hallowed = System.currentTimeMillis() - leftToItself
        // listFiles gives null when tmp cannot be listed, and then nothing is deleted.
        tmp.listFiles { dir ->
            dir.isDirectory && dir.name.startsWith("onnxruntime-java") &&
                dir.lastModified() < hallowed
        }?.forEach { dir -> runCatching { dir.deleteRecursively() } }
    }

    companion object {
        /** How long a temp folder is left alone before it counts as stale. */
        private const val leftToItself = 60 * 60 * 1000L

        private val onnxDlls = listOf(
            "onnxruntime.dll",
            "onnxruntime4j_jni.dll",
            "onnxruntime_providers_shared.dll",
        )
        private const val VC_REDIST_URL = "https://aka.ms/vs/17/release/vc_redist.x64.exe"

        val instance: NativeLoader by lazy {
            NativeLoader(
                windows = AppDirectories.isWindows,
                systemRoot = File(System.getenv("SystemRoot") ?: "C:\\Windows"),
                javaHome = File(System.getProperty("java.home")),
                folder = File(AppDirectories.dataDir, "natives/${readManifestVersion()}"),
                tmp = File(System.getProperty("java.io.tmpdir")),
                linux = !AppDirectories.isWindows && !AppDirectories.isMac,
            )
        }

        /**
         * Reads a DLL's file version from its VS_FIXEDFILEINFO record, found by
         * its signature: four numbers, or null if there is none.
         */
        fun readVersion(file: File): IntArray? = runCatching {
            if (!file.isFile) return null
            val bytes = file.readBytes()
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The range stops 16 bytes short of the end so the reads at offset + 12 stay in
            // bounds. A file under 16 bytes gives an empty range and null.
            for (offset in 0..bytes.size - 16) {
                // 0xFEEF04BD is the VS_FIXEDFILEINFO signature. The file version's high word
                // follows 8 bytes on and its low word 12 bytes on, each as two 16-bit halves. For
                // example, a high word of 0x000E0028 reads as 14.40.
                if (buffer.getInt(offset) != 0xFEEF04BD.toInt()) continue
                val most = buffer.getInt(offset + 8)
                val least = buffer.getInt(offset + 12)
                return intArrayOf(most ushr 16, most and 0xFFFF, least ushr 16, least and 0xFFFF)
            }
            null
        }.getOrNull()

        /** Whether a version is 14.40 or later. */
        private fun isAtLeast1440(v: IntArray): Boolean = v[0] > 14 || (v[0] == 14 && v[1] >= 40)

        /**
         * The version the running program calls itself, read from its own
         * jar's manifest, or "dev" when there is none.
         */
        private fun readManifestVersion(): String = runCatching {
            NativeLoader::class.java.classLoader.getResources("META-INF/MANIFEST.MF")
                .toList().firstNotNullOfOrNull { url ->
                    val attrs = url.openStream().use { Manifest(it).mainAttributes }
                    // Other jars' manifests on the classpath are skipped. Only the one naming this
                    // app's main class counts.
                    if (attrs.getValue("Main-Class") != "com.garrelia.desktop.MainKt") return@firstNotNullOfOrNull null
                    listOfNotNull(
                        attrs.getValue("Implementation-Version"),
                        attrs.getValue("Implementation-Build"),
                    ).joinToString("-").ifEmpty { null }
                }
        }.getOrNull() ?: "dev"
    }
}

private fun openResource(path: String): InputStream? =
    NativeLoader::class.java.classLoader.getResourceAsStream(path)

private fun setSystemProperty(name: String, value: String) {
    System.setProperty(name, value)
}

/** Loads ONNX Runtime's native library ahead of the first voice. */
private fun loadOnnxNative() {
    OnnxSession.environment
}
