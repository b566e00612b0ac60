package com.garrelia.desktop

import com.garrelia.core.reader.FontFile
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Installs fonts into the operating system's user font directory so they are visible to every
 * application, and records which files belong to which family so installed fonts can be
 * reported and removed again.
 */
class FontInstaller(
    os: String = System.getProperty("os.name") ?: "",
    private val home: File = File(System.getProperty("user.home")),
    private val env: Map<String, String> = System.getenv(),
    private val recordFile: File = File(AppDirectories.stateDir, "fonts-for-every-app.json"),
    /** Runs a small system command (used to register fonts with Windows and refresh the font
     * cache). */
    private val commandInvoker: (List<String>) -> Int = Companion::runCommand,
) {
    private val isWindows = os.lowercase().contains("win")
    private val isMac = os.lowercase().contains("mac")

    /** The operating system's per-user font directory (not an app-specific one). */
    val fontDir: File =
        when {
            // An unset or blank LOCALAPPDATA falls back to AppData/Local under home.
            isWindows -> File(env["LOCALAPPDATA"].takeUnless { it.isNullOrBlank() } ?: File(home, "AppData/Local").path, "Microsoft/Windows/Fonts")
            isMac -> File(home, "Library/Fonts")
            else -> File(env["XDG_DATA_HOME"].takeUnless { it.isNullOrBlank() } ?: File(home, ".local/share").path, "fonts")
        }

    /**
     * The directory this app actually installs into. On Windows and macOS this equals [fontDir];
     * elsewhere fonts are installed into an app-specific subdirectory of it, which is then
     * registered with the font cache.
     */
    val appFontDir: File =
        if (isWindows || isMac) fontDir else File(fontDir, "Calibre Reader")

    private val json = Json { ignoreUnknownKeys = true }
    private val mapSerializer = MapSerializer(String.serializer(), ListSerializer(String.serializer()))

    /** Maps an installed font family name to the file names that were copied for it. */
    private fun loadRegistry(): Map<String, List<String>> =
        runCatching { json.decodeFromString(mapSerializer, recordFile.readText()) }
            .getOrElse { emptyMap() }

    private fun saveRegistry(map: Map<String, List<String>>) {
        // The state directory may not exist before the first save.
        recordFile.parentFile?.mkdirs()
        recordFile.writeText(json.encodeToString(mapSerializer, map))
    }

    /** Families that have at least one of their files currently present in the font directory. */
    fun installedFamilies(): Set<String> =
        loadRegistry()
            .filter { (_, files) -> files.any { File(appFontDir, it).exists() } }
            .keys

    /**
     * Installs each family's files into the user font directory. A file already present with the
     * same name and size is reused rather than copied twice; a different file that happens to
     * share a name is copied under the next free name so it is never overwritten. Returns the
     * families that ended up with at least one installed file.
     */
    fun installFonts(fonts: Map<String, List<File>>): List<String> {
        appFontDir.mkdirs()
        val registry = loadRegistry().toMutableMap()
        val installed = mutableListOf<String>()
        for ((family, files) in fonts) {
            val recorded = (registry[family] ?: emptyList()).toMutableList()
            for (source in files) {
                // Missing sources and directories are skipped without error.
                if (!source.isFile) continue
                // Probes "Foo.ttf", then "Foo 2.ttf", "Foo 3.ttf" and so on. A name is taken if it
                // is free, or if it already holds a file of the same size recorded for this
                // family. A same-sized file that is not in the record is never reused.
                val target =
                    generateSequence(0) { it + 1 }
                        .map { n -> if (n == 0) File(appFontDir, source.name) else File(appFontDir, "${source.nameWithoutExtension} ${n + 1}.${source.extension}") }
                        .first { it.exists() && it.length() == source.length() && it.name in recorded || !it.exists() }
                // The target exists only when it is being reused, so copyTo never has to
                // overwrite.
                if (!target.exists()) {
                    source.copyTo(target)
                }
                // Reinstalling the same file does not record its name twice.
                if (target.name !in recorded) {
                    recorded += target.name
                }
                // On Windows, register the font for the current user under its display name.
                if (isWindows) {
                    // The value name is the file name plus "(OpenType)" for .otf, matched
                    // case-insensitively, and "(TrueType)" otherwise. The /f flag overwrites an
                    // existing entry without prompting.
                    commandInvoker(listOf("reg", "add", "HKCU\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Fonts", "/v", "${target.nameWithoutExtension} (${if (target.extension.equals("otf", true)) "OpenType" else "TrueType"})", "/t", "REG_SZ", "/d", target.path, "/f"))
                }
            }
            // A family with no readable source files and no earlier record is left out of both the
            // record and the result.
            if (recorded.isNotEmpty()) {
                registry[family] = recorded
                installed += family
            }
        }
        // The record is written once, after all families, and before the font cache is refreshed.
        saveRegistry(registry)
        // Refresh the fontconfig cache on systems other than Windows and macOS.
        if (!isWindows && !isMac) {
            commandInvoker(listOf("fc-cache", "-f", appFontDir.path))
        }
        return installed
    }

    /** Removes the installed files for the given families and forgets them. */
    fun removeFonts(families: List<String>) {
        val registry = loadRegistry().toMutableMap()
        for (family in families) {
            // Families that are not in the record are skipped.
            val files = registry.remove(family) ?: continue
            for (name in files) {
                val file = File(appFontDir, name)
                if (isWindows) {
                    commandInvoker(listOf("reg", "delete", "HKCU\\Software\\Microsoft\\Windows NT\\CurrentVersion\\Fonts", "/v", "${file.nameWithoutExtension} (${if (file.extension.equals("otf", true)) "OpenType" else "TrueType"})", "/f"))
                }
                // The record entry is already removed whether or not the delete succeeds.
                file.delete()
            }
        }
        saveRegistry(registry)
        if (!isWindows && !isMac) {
            commandInvoker(listOf("fc-cache", "-f", appFontDir.path))
        }
    }

    // The font families found in the font directory, read from the font files themselves rather
    // than from the record. Files that are not fonts, or that cannot be parsed, are skipped.
    private fun isFontFile(file: File): Boolean =
        file.isFile && file.extension.lowercase() in FontFile.supportedExtensions

    private fun scanFont(file: File): Pair<String, File>? =
        FontFile.parseFontFile(file)?.let { info -> info.family to file }

    /**
     * This scans fontDir recursively rather than appFontDir, so fonts installed by other means are
     * included. Files are grouped by the family name parsed from them.
     */
    fun scanFamilies(): List<Family> =
        fontDir
            .walkTopDown()
            .filter(::isFontFile)
            .mapNotNull(::scanFont)
            .groupBy({ it.first }, { it.second })
            .map { (name, files) -> Family(name, files.sortedWith(FileNameComparator())) }
            .sortedWith(FamilyNameComparator())

    /** A font family: its name and the font files that make it up. */
    data class Family(val name: String, val files: List<File>)

    /** Orders families alphabetically, ignoring case. */
    private class FamilyNameComparator : Comparator<Family> {
        override fun compare(a: Family, b: Family): Int = a.name.lowercase().compareTo(b.name.lowercase())
    }

    /** Orders the files inside a family deterministically by name. */
    private class FileNameComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int = a.name.compareTo(b.name)
    }

    companion object {
        /** Runs a small system command and returns its exit code, or -1 on failure or timeout. */
        fun runCommand(command: List<String>): Int =
            runCatching {
                val process = ProcessBuilder(command).redirectErrorStream(true).start()
                // Output is drained before waiting, so a chatty command cannot block on a full
                // pipe and hit the timeout.
                process.inputStream.use { it.readBytes() }
                val completed = process.waitFor(60, TimeUnit.SECONDS)
                // A timed-out process is destroyed and reported as -1, the same value as a launch
                // failure.
                if (completed) process.exitValue() else run {
                    process.destroy()
                    -1
                }
            }.getOrDefault(-1)
    }
}
