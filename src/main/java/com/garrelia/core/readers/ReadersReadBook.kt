package com.garrelia.core.readers

/** A saved book entry handed to [uploadReadingList] and [uploadWantList]. */
data class ReadersReadBook(
    val key: String,
    val title: String,
    val authors: List<String>,
    val readAt: Long,
    val cover: ByteArray?,
    val hideFromFriends: Boolean = false,
    val hideFromNearby: Boolean = false,
)
