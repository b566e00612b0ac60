package com.garrelia.core.storage

/**
 * Orders the files of one book by name, ignoring case first, so the same folder contents always
 * give the same order whatever order the storage listed them in.
 */
internal class EntryOrderComparator : Comparator<StorageItem> {
    override fun compare(a: StorageItem, b: StorageItem): Int {
        val byName = a.name.compareTo(b.name, ignoreCase = true)
        return if (byName != 0) byName else a.name.compareTo(b.name)
    }
}
