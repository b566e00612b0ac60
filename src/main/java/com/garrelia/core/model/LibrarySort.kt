/*
 * Lists the orders the library can be sorted in, each with a label for display; LibraryQuery
 * carries one as its sort and defaults to title.
 */
package com.garrelia.core.model

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes the stored value.
 */
@Serializable
enum class LibrarySort(val displayName: String) {
    recentlyAdded("Date Added: Newest First"),
    oldestAdded("Date Added: Oldest First"),
    title("Title: A to Z"),
    titleDescending("Title: Z to A"),
    author("Author: A to Z"),
    authorDescending("Author: Z to A"),
    publishedNewest("Published: Newest First"),
    publishedOldest("Published: Oldest First"),
    series("Series"),
    rating("Rating: Highest First"),
    sizeLargest("File Size: Largest First"),
    sizeSmallest("File Size: Smallest First"),
    recentlyRead("Recently Read"),
}
