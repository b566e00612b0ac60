package com.garrelia.core.engine

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Properties

/** The downloadable Reading Engine: where it lives, and whether an installed copy
 *  is complete.
 *
 *  On-disk layout per platform:
 *
 *  ```
 *  <application support>/Reading Engine/jcef-1.0.71-<platform>/
 *    ...                                          the engine's libraries
 *    engine.properties                            release + archive SHA-256
 *  ```
 *
 *  A `.remove` marker in the engine directory asks for the whole directory to be
 *  deleted later; a `.<archive>.download` file holds a download in progress. */
object EngineInstaller {

    /** Where to download an engine archive, with its size and SHA-256. */
    data class Source(
        val url: String,
        val bytes: Long,
        val sha256: String,
    )

    /** The JCEF 1.0.71 distribution for one operating system and architecture,
     *  with the archive size and SHA-256 it is checked against. */
    enum class EnginePlatform(
        val key: String,
        val archive: String,
        val bytes: Long,
        val sha256: String,
        private val title: String,
    ) {
        windowsX64("windows-amd64", "windows-amd64.tar.gz", 175_767_003,
            "b88142f66b8ba9015ae240372da34e60c234521f541e4f4e78cd79ccd9a99d9d",
            "Windows x64"),
        linuxX64("linux-amd64", "linux-amd64.tar.gz", 157_891_982,
            "58bfdafcf98529d02a04f80741620e1f03c2a61724bdab76702869ac4800e7f0",
            "Linux x64"),
        macArm64("macosx-arm64", "macosx-arm64.tar.gz", 149_341_602,
            "be3ed8480a2c9a82f3c9f0af2fb063ac05e47e2a9aedb363484c911685ae5f3e",
            "macOS Apple silicon"),
        macX64("macosx-amd64", "macosx-amd64.tar.gz", 160_913_883,
            "bfc11839370cdf5b30e2f0ffc39d7a6b6c7aa754e73e8c5932d0ebe2749a3a64",
            "macOS Intel");

        /**
         * Pinned to release 1.0.71, the same release named by versionDir and stamped in
         * engine.properties.
         */
        val downloadUrl: String
            get() = "https://github.com/jcefmaven/jcefbuild/releases/download/1.0.71/$archive"

        fun toSource(): Source = Source(downloadUrl, bytes, sha256)

        val isMac: Boolean
            get() = this == macArm64 || this == macX64

        val isWindows: Boolean
            get() = this == windowsX64

        /** Files, relative to the engine directory, that a complete engine has. */
        val requiredFiles: List<String>
            get() = when (this) {
                windowsX64 ->
                    listOf("jcef.dll", "libcef.dll", "chrome_elf.dll", "jcef_helper.exe", "icudtl.dat")
                linuxX64 -> listOf("libjcef.so", "libcef.so", "jcef_helper", "icudtl.dat")
                macArm64, macX64 ->
                    listOf(
                        "libjcef.dylib",
                        "jcef Helper.app/Contents/MacOS/jcef Helper",
                        "Chromium Embedded Framework.framework/Chromium Embedded Framework",
                    )
            }

        /** The path, relative to the engine directory, under which an archive member
         *  is kept, or null for every other member of the archive and for any unsafe
         *  path. */
        fun libraryPathFor(path: String): String? {
            val relative = path.removePrefix("./")
            // Checked before any prefix is matched, so "bin/lib/win64/../x" is rejected even
            // though it starts with a kept prefix.
            if (!isSafeRelativePath(relative)) return null
            val kept = when (this) {
                windowsX64 -> relative.takeIf { it.startsWith("bin/lib/win64/") }
                    ?.removePrefix("bin/lib/win64/")
                linuxX64 -> relative.takeIf { it.startsWith("bin/lib/linux64/") }
                    ?.removePrefix("bin/lib/linux64/")
                macArm64, macX64 -> when {
                    // Framework members keep their path below Frameworks/, so the required
                    // "Chromium Embedded Framework.framework/Chromium Embedded Framework" file is
                    // found there.
                    relative.startsWith("bin/jcef_app.app/Contents/Frameworks/") ->
                        relative.removePrefix("bin/jcef_app.app/Contents/Frameworks/")
                    // The JCEF library itself sits outside the frameworks directory.
                    relative == "bin/jcef_app.app/Contents/Java/libjcef.dylib" -> "libjcef.dylib"
                    else -> null
                }
            } ?: return null
            // Directory entries end in "/": "./bin/lib/win64/locales/" becomes "locales".
            val file = kept.trimEnd('/')
            // The prefix directory's own entry, such as "bin/lib/win64/", trims to "" and is
            // skipped.
            if (file.isEmpty() || !isSafeRelativePath(file)) return null
            return file
        }
    }

    /** The directory that holds every engine + tracking file. */
    fun engineDir(applicationSupport: File): File =
        File(applicationSupport, "Reading Engine")

    /** The installed engine version for one platform. */
    fun versionDir(applicationSupport: File, platform: EnginePlatform): File =
        File(engineDir(applicationSupport), "jcef-1.0.71-${platform.key}")

    /** A complete engine is one whose properties stamp matches this release and the
     *  platform's checksum, whose required files all exist, and which has not been
     *  marked for removal. Returns its directory, or null. */
    fun installedDir(applicationSupport: File, platform: EnginePlatform): File? {
        val dir = versionDir(applicationSupport, platform)
        val properties = File(dir, "engine.properties")
        // Checked first, so a directory without a stamp is incomplete even when every library is
        // present.
        if (!properties.isFile) return null
        // The marker sits in the shared engine directory, so while a removal is pending no
        // platform counts as installed.
        if (File(engineDir(applicationSupport), ".remove").exists()) return null
        val stamped = runCatching {
            FileInputStream(properties).use { Properties().apply { load(it) } }
        }.getOrNull() ?: return null
        if (stamped.getProperty("release") != "1.0.71") return null
        // The stamp records the checksum written at install time, and only this platform's
        // checksum is accepted.
        if (stamped.getProperty("sha256") != platform.sha256) return null
        // Only existence is tested, not size or content.
        return if (platform.requiredFiles.all { File(dir, it).exists() }) dir else null
    }

    /** Delete the engine directory if it was marked for removal. */
    fun finishPendingRemoval(applicationSupport: File) {
        val dir = engineDir(applicationSupport)
        // This deletes every platform's engine, any partial download and the marker itself.
        if (File(dir, ".remove").exists()) dir.deleteRecursively()
    }

    /** Where the archive is written while it downloads. */
    fun downloadTempFile(applicationSupport: File, platform: EnginePlatform): File =
        File(engineDir(applicationSupport), ".${platform.archive}.download")

    fun hasPartialDownload(applicationSupport: File, platform: EnginePlatform): Boolean {
        val partial = downloadTempFile(applicationSupport, platform)
        // An empty temp file does not count as a partial download.
        return partial.isFile && partial.length() > 0
    }

    /**
     * installedDir accepts this stamp only when sha256 equals platform.sha256 and release is
     * "1.0.71". trimIndent drops the blank first and last lines, so the final newline is added
     * back.
     */
    fun writeEngineProperties(stagingDirectory: File, platform: EnginePlatform, sha256: String) {
        File(stagingDirectory, "engine.properties").writeText(
            """
            release=1.0.71
            jcef=17e805a
            cef=152.0.6+g708dc14+chromium-152.0.7977.83
            platform=${platform.key}
            sha256=$sha256
            """.trimIndent() + "\n"
        )
    }

    /** SHA-256 of a file, as lowercase hex. */
    fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                // read returns -1 only at end of stream. Shorter reads are normal and are hashed
                // as they are.
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" formats a negative byte as its unsigned value, so each byte gives two digits and
        // the 64-character result compares directly with platform.sha256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * A trailing "/" is allowed. Absolute paths, backslashes, colons, NUL and empty, "." or ".."
     * segments are rejected, so "a//b" and "/etc" both fail.
     */
    fun isSafeRelativePath(path: String): Boolean =
        path.isNotEmpty() &&
            !path.startsWith("/") &&
            '\\' !in path &&
            ':' !in path &&
            '\u0000' !in path &&
            path.trimEnd('/').split('/').all { it.isNotEmpty() && it != "." && it != ".." }

    /** The engine platform for an operating system name and architecture (by default
     *  those of the running JVM), or null when no engine is offered for them. */
    fun platformFor(
        osName: String = System.getProperty("os.name") ?: "",
        arch: String = System.getProperty("os.arch") ?: "",
    ): EnginePlatform? {
        val name = osName.lowercase()
        val processor = arch.lowercase()
        // Anything else, including the empty default, gives no platform.
        val x64 = processor == "amd64" || processor == "x86_64" || processor == "x64"
        val arm64 = processor == "aarch64" || processor == "arm64"
        return when {
            name.contains("win") && x64 -> EnginePlatform.windowsX64
            name.contains("linux") && x64 -> EnginePlatform.linuxX64
            name.contains("mac") && arm64 -> EnginePlatform.macArm64
            name.contains("mac") && x64 -> EnginePlatform.macX64
            else -> null
        }
    }

    /** Download size in MB for download buttons—decimal megabytes, rounded. */
    fun sizeMb(platform: EnginePlatform): Long = (platform.bytes + 500_000) / 1_000_000

    /** Total bytes of all files in the engine directory. */
    fun directorySize(applicationSupport: File): Long {
        val dir = engineDir(applicationSupport)
        if (!dir.exists()) return 0
        // Counts everything under the engine directory, including a partial download and other
        // platforms' engines.
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    /** Remove every engine + tracking file, or—when [deferIfLocked] is set—only mark
     *  the directory for removal by [finishPendingRemoval]. Returns true when the
     *  bytes are already gone. */
    fun removeEngine(applicationSupport: File, deferIfLocked: Boolean): Boolean {
        val dir = engineDir(applicationSupport)
        if (!dir.exists()) return true
        // Marking leaves the files in place, so false is returned and finishPendingRemoval deletes
        // them later.
        if (deferIfLocked) {
            dir.mkdirs()
            // Only the marker's existence is checked, so it is left empty.
            File(dir, ".remove").writeText("")
            return false
        }
        dir.deleteRecursively()
        // deleteRecursively may stop part way, so the result reflects whether the directory is
        // actually gone.
        return !dir.exists()
    }
}
