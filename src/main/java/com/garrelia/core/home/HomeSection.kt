package com.garrelia.core.home

import com.garrelia.core.readers.HomeSection as ReaderList

/**
 * The sections the home screen can show: the fixed panels, one per reader
 * list, one per top-level list and one per book-list shelf.
 *
 * A section carries just enough to stand on its own: a reader list is
 * identified by its entry, a shelf by its id.
 */
sealed interface HomeSection {
    /** A key that identifies the section; [parse] turns it back into one. */
    fun key(): String

    /**
     * Each key is fixed text that parse matches exactly, so changing one stops saved keys from
     * parsing.
     */
    data object ContinueReading : HomeSection { override fun key() = "continue" }
    data object Goals : HomeSection { override fun key() = "goals" }
    data object Quiz : HomeSection { override fun key() = "quiz" }
    data object Lists : HomeSection { override fun key() = "lists" }

    /** One reader list. */
    data class Readers(val list: ReaderList) : HomeSection {
        /**
         * The key holds the enum entry's name, so renaming an entry makes old keys parse to null.
         */
        override fun key() = "readers:${list.name}"
    }

    /** One top-level list, identified by its name. */
    data class TopList(val list: String) : HomeSection {
        override fun key() = "top:$list"
    }

    /** One book-list shelf, identified by its own id. */
    data class Shelf(val shelf: String) : HomeSection {
        override fun key() = "shelf:$shelf"
    }

    companion object {
        /** Recover a section from its `key()`; null for an unknown key. */
        fun parse(key: String): HomeSection? = when {
            key == "continue" -> ContinueReading
            key == "goals" -> Goals
            key == "quiz" -> Quiz
            key == "lists" -> Lists
            // Everything after the first prefix is kept as the name, colons included, so any text
            // round-trips.
            key.startsWith("top:") -> TopList(key.removePrefix("top:"))
            key.startsWith("shelf:") -> Shelf(key.removePrefix("shelf:"))
            // A name that matches no current ReaderList entry yields null, not a section.
            key.startsWith("readers:") -> key.removePrefix("readers:")
                .let { name -> ReaderList.entries.find { it.name == name } }
                ?.let(::Readers)
            else -> null
        }
    }
}
