/*
 * Decides which folders in an archive listing hold one book split across several audio files, and
 * returns each such folder's audio files in playback order. Paths are bucketed by parent folder,
 * and a folder is rejected if it has fewer than two audio files or any image. A remaining folder
 * is accepted only if it has a metadata.opf, or if its non-audio book and document files reduce to
 * one name that every audio file starts with. Sorting then compares the digit runs that follow
 * that name.
 */
package com.garrelia.core.archive

import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.NaturalOrder

object ArchiveEntrySorter {

    /**
     * Groups file paths by parent folder and returns, for each folder that qualifies
     * as one book split into several files, its book files in sorted order.
     */
    fun groupBookFiles(filePaths: List<String>): Map<String, List<String>> {
        val byFolder = mutableMapOf<String, MutableList<String>>()
        for (path in filePaths) {
            // Directory entries, macOS resource-fork folders and hidden dotfiles are skipped, so
            // they neither count toward a folder nor get sorted.
            if (path.endsWith("/") ||
                path.contains("__MACOSX/") ||
                path.substringAfterLast('/').startsWith(".")
            ) continue

            val parent = EntryPaths.getParentPath(path)
            byFolder.getOrPut(parent) { mutableListOf() }.add(path)
        }
        val groups = mutableMapOf<String, List<String>>()
        val byExtension = { path: String -> EntryPaths.getExtension(path) }

        for ((folder, paths) in byFolder) {
            val bookFiles =
                paths.filter { byExtension(it) in BookFormat.audioExtensions }
            // A folder with zero or one audio file is not a split book.
            if (bookFiles.size <= 1) continue

            if (paths.any { byExtension(it) in ImportUse.imageExtensions }) continue

            // Audio extensions are tested first, so an audio file is never counted here even if
            // its extension is also a document or book format.
            val underlyingFiles =
                paths.filter { path ->
                    when {
                        byExtension(path) in BookFormat.audioExtensions -> false
                        byExtension(path) in EntryPaths.documentExtensions -> true
                        else -> BookFormat.fromExtension(byExtension(path))?.let {
                            it in EntryPaths.bookFormats
                        } ?: false
                    }
                }

            val baseGroups =
                underlyingFiles.map(::normalizeName).toSet()
            val hasMetadata =
                paths.any {
                    it.substringAfterLast('/').lowercase() == "metadata.opf"
                }
            // Only treat as one multi-file book if there is metadata, or all book files share the single non-empty name prefix
            if (baseGroups.size <= 1) {
                // Two or more distinct names never get here. With no such file, ref is empty, so
                // only metadata can accept the folder, and then whole names are compared.
                val ref = baseGroups.firstOrNull() ?: ""
                val canOpen =
                    hasMetadata ||
                        (ref.isNotEmpty() &&
                            bookFiles.all { normalizeName(it).startsWith(ref) })
                if (canOpen) {
                    groups[folder] =
                        bookFiles.sortedWith { a, b ->
                            compareByPrefix(ref, a, b)
                        }
                }
            }
        }
        return groups
    }

    private fun normalizeName(path: String): String =
        EntryPaths.stripExtension(path).lowercase()

    private fun compareByPrefix(
        prefix: String,
        a: String,
        b: String,
    ): Int {
        // Names keep their folder, as ref does, so the prefix strip removes both. With ref
        // "a/book", "a/book 10.mp3" gives [10] and "a/book 2.mp3" gives [2], so part 2 sorts
        // first.
        val na = extractNumbers(normalizeName(a), prefix)
        val nb = extractNumbers(normalizeName(b), prefix)
        if (na == nb) return NaturalOrder.compareNatural(a, b)
        return compareNumberLists(na, nb)
    }

    private fun extractNumbers(name: String, prefix: String): List<Int> {
        val rest =
            if (prefix.isNotEmpty() && name.startsWith(prefix)) {
                name.substring(prefix.length)
            } else {
                name
            }
        val out = mutableListOf<Int>()
        val digits = StringBuilder()
        // The appended space flushes a digit run that ends the name.
        for (ch in rest + " ") {
            if (ch in '0'..'9') {
                digits.append(ch)
            } else if (digits.isNotEmpty()) {
                // Only the first nine digits are kept so the value fits in an Int; "1234567890"
                // becomes 123456789.
                out.add(digits.take(9).toString().toIntOrNull() ?: 0)
                digits.clear()
            }
        }
        return out
    }

    private fun compareNumberLists(
        a: List<Int>,
        b: List<Int>,
    ): Int {
        val minLength = minOf(a.size, b.size)
        for (i in 0 until minLength) {
            val cmp = a[i].compareTo(b[i])
            if (cmp != 0) return cmp
        }
        // When one list is a prefix of the other, the shorter sorts first, so [1] precedes [1, 2].
        return a.size.compareTo(b.size)
    }
}
