@file:OptIn(androidx.compose.ui.text.ExperimentalTextApi::class)

package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.platform.SystemFont
import com.garrelia.core.reader.FontFile
import com.garrelia.core.reader.ReaderFontSizes
import java.io.File

/**
 * Font families stored on disk in [folder], plus installed and system fonts.
 *
 * [revision] changes whenever the stored set changes, so readers of it refresh.
 */
class FontFamilyRepository(
    private val folder: File,
    private val installedProvider: () -> List<FontInstaller.Family>,
) {
    private var revisionState by mutableIntStateOf(0)

    val revision: Int get() = revisionState

    private val familyCache = mutableMapOf<String, FontFamily?>()

    /** (file, parsed Font) for every on-disk font file. */
    private fun scanBookFiles(): List<Pair<File, FontFile>> {
        // listFiles returns null when the folder is missing or unreadable.
        val files = folder.listFiles() ?: return emptyList()
        // Only files whose extension the parser supports.
        val exts = FontFile.supportedExtensions
        return files
            .filter { it.isFile && it.extension.lowercase() in exts }
            .sortedWith(FileNameComparator())
            .mapNotNull { file ->
                runCatching {
                    FontFile.parseFont(file.readBytes())?.let { file to it }
                }.getOrNull()
            }
    }

    /** Orders files by name. */
    private class FileNameComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
    }

    /** Orders families by lowercased name. */
    private class FamilyNameComparator : Comparator<FamilyGroup> {
        override fun compare(a: FamilyGroup, b: FamilyGroup): Int =
            compareValues(a.name.lowercase(), b.name.lowercase())
    }

    data class FamilyGroup(val name: String, val files: List<File>) {
        override fun toString(): String = "Family(name=$name, files=$files)"
    }

    /** The families stored on disk. */
    fun getFamilies(): List<FamilyGroup> {
        // Reading the snapshot state here makes any Compose scope calling this re-run after the
        // stored set changes.
        @Suppress("UNUSED_EXPRESSION") revision // depend on set changes
        return scanBookFiles()
            .groupBy({ it.second.family }) { it.first }
            .map { (name, files) -> FamilyGroup(name, files) }
            .sortedWith(FamilyNameComparator())
    }

    fun getFamilyFiles(name: String): List<File> =
        getFamilies().find { it.name.equals(name, ignoreCase = true) }?.files ?: emptyList()

    fun importFiles(files: List<File>): Int {
        // Taken before any write so the new-family count can be diffed afterwards.
        val before = getFamilies().map { it.name }.toSet()
        folder.mkdirs()

        for (file in files) {
            // Unreadable or unparseable files are skipped without stopping the import.
            val data = runCatching { file.readBytes() }.getOrNull() ?: continue
            if (FontFile.parseFont(data) == null) continue
            // Skip an exact duplicate (same name + size).
            val dup = scanBookFiles().any { (f, _) ->
                f.name.equals(file.name, ignoreCase = true) && f.length() == data.size.toLong()
            }
            if (dup) continue
            // Copy into the fonts folder, renaming on a name clash.
            var dest = File(folder, file.name)
            var i = 2
            while (dest.exists()) {
                // "Foo.ttf" taken becomes "Foo 2.ttf", then "Foo 3.ttf", until a free name is
                // found.
                dest = File(folder, "${file.nameWithoutExtension} $i.${file.extension}")
                i++
            }
            dest.writeBytes(data)
        }

        // The cache is cleared before the bump so readers that refresh rebuild from the new files.
        familyCache.clear()
        revisionState++

        val after = getFamilies().map { it.name }.toSet()
        // Counts new family names only. Before {A, B}, after {A, B, C} gives 1; a file added to an
        // existing family adds 0.
        return (after - before).size
    }

    fun importFamilyNames(files: List<File>): List<String> {
        // Names are parsed before import, so they include families skipped as duplicates or
        // already stored.
        val names = files.mapNotNull { FontFile.parseFontFile(it)?.family }.distinct()
        importFiles(files)
        return names
    }

    fun invalidate() {
        familyCache.clear()
        revisionState++
    }

    fun deleteFamily(name: String) {
        // Only on-disk files are removed; installed and system fonts of that name stay available.
        getFamilyFiles(name).forEach { it.delete() }
        familyCache.clear()
        revisionState++
    }

    /** Installed fonts from the provider, or none if it fails. */
    fun getInstalledFonts(): List<FontInstaller.Family> = runCatching(installedProvider).getOrDefault(emptyList())

    /**
     * Whether [name] is a stored family, a system font family, or an installed font.
     */
    fun hasFamily(name: String): Boolean =
        getFamilies().any { it.name.equals(name, ignoreCase = true) } ||
            SystemFonts.familyNames.contains(name) ||
            getInstalledFonts().any { it.name.equals(name, ignoreCase = true) }

    fun getFontFamily(name: String): FontFamily? {
        // Only non-null entries return early; a cached null falls through to a fresh scan. Keys
        // are the exact name, so different casings get separate entries.
        familyCache[name]?.let { return it }

        val bookFonts = scanBookFiles()
        var fonts = bookFonts.filter { it.second.family.equals(name, ignoreCase = true) }

        // Fall back to installed fonts.
        if (fonts.isEmpty()) {
            val installed = getInstalledFonts().find { it.name.equals(name, ignoreCase = true) }
            fonts = installed?.files
                ?.mapNotNull { f -> FontFile.parseFontFile(f)?.let { f to it } }
                ?: emptyList()
        }

        // Any failure while building yields null, and that null is cached too.
        val family = runCatching {
            if (fonts.isNotEmpty()) {
                FontFamily(
                    fonts.map { (file, font) ->
                        Font(
                            file = file,
                            weight = FontWeight(font.weight.coerceIn(1, 1000)),
                            style = if (font.italic) FontStyle.Italic else FontStyle.Normal,
                        )
                    },
                )
            } else {
                SystemFonts.toFontFamily(name) ?: FontFamily(SystemFont(name))
            }
        }.getOrNull()

        familyCache[name] = family
        return family
    }

    /**
     * The weights available for a family: from on-disk fonts if present, otherwise from installed
     * fonts, otherwise the system font's weights. Null if none are known.
     */
    fun getFamilyWeights(name: String): List<Int>? {
        var fonts = scanBookFiles().map { it.second }.filter { it.family.equals(name, ignoreCase = true) }
        if (fonts.isEmpty()) {
            val installed = getInstalledFonts().find { it.name.equals(name, ignoreCase = true) }
            fonts = installed?.files?.mapNotNull { FontFile.parseFontFile(it) } ?: emptyList()
        }
        if (fonts.isNotEmpty()) return ReaderFontSizes.pickClosestSizes(fonts)
        return SystemFonts.getWeights(name).takeIf { it.isNotEmpty() }
    }
}
