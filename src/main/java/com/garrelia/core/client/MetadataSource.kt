package com.garrelia.core.client

/** One site that book metadata is looked up on. */
enum class MetadataSource {
    googleBooks,
    openLibrary,
    appleBooks,
    internetArchive,
    douban;

    /** Brand names, not passed through Localizer. */
    val displayName: String
        get() = when (this) {
            googleBooks -> "Google Books"
            openLibrary -> "Open Library"
            appleBooks -> "Apple Books"
            internetArchive -> "Internet Archive"
            douban -> "Douban"
        }
}
