package com.garrelia.desktop

import com.sun.jna.Native
import com.sun.jna.Platform
import java.io.File

/**
 * Loads the Vosk native library through JNA. On Windows the bundled DLLs are
 * unpacked into the data directory and loaded by absolute path, the
 * dependencies before libvosk.dll.
 */
object VoskLoader {
    private val isWindows = Platform.isWindows()

    /**
     * Builds a resource path such as "/linux-x86-64/libvosk.so"; Windows uses the fixed name
     * libvosk.dll.
     */
    val libraryName: String = "/" + Platform.RESOURCE_PREFIX + "/" +
            (if (isWindows) "libvosk.dll" else System.mapLibraryName("vosk"))

    /**
     * Loaded on first access; a load that throws is retried on the next access.
     */
    val instance: VoskNative by lazy { loadVosk() }

    private fun loadVosk(): VoskNative {
        val vn: VoskNative = if (isWindows) {
            // Unpack the DLLs (rewriting only when the size differs) and load the
            // dependencies of libvosk.dll first.
            val dir = File(AppDirectories.dataDir, "natives/vosk-0.3.45")
            dir.mkdirs()
            for (name in listOf("libwinpthread-1.dll", "libgcc_s_seh-1.dll",
                "libstdc++-6.dll", "libvosk.dll")) {
                val out = File(dir, name)
                val inStream = VoskLoader::class.java.getResourceAsStream("/win32-x86-64/$name")
                    ?: throw UnsatisfiedLinkError("$name is not in the app")
                inStream.use { input ->
                    val bytes = input.readBytes()
                    if (!out.isFile || out.length() != bytes.size.toLong()) out.writeBytes(bytes)
                }
                // Dependencies load in list order, before JNA loads libvosk.dll below.
                if (name != "libvosk.dll") System.load(out.path)
            }
            Native.load(File(dir, "libvosk.dll").path, VoskNative::class.java)
        } else Native.load("vosk", VoskNative::class.java)
        // Silence Vosk's own logging.
        vn.vosk_set_log_level(-1)
        return vn
    }
}
