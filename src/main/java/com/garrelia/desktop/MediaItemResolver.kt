/*
 * Builds the now-playing description for the desktop media session, from either the audio player
 * or a pinned read-aloud item. findTrackLocation decides which source wins: a player with tracks
 * is used unless it is stopped while a pinned read-aloud item is speaking. buildSpeechRequest
 * fills the fields from the current track and book, falling back to settings values, or otherwise
 * from the read-aloud cursor.
 */
package com.garrelia.desktop

private fun findLastPlayableItem(): ReadAloudCursor? {
    val items = SelectionStore.pinned
    // Prefers the last pinned item that is speaking, then the last pinned item of any kind, and
    // returns null when nothing is pinned.
    return items.lastOrNull { it.isSpeaking } ?: items.lastOrNull()
}

private fun findTrackLocation(controller: LibraryController): PlayerState? {
    val player = controller.settingsStore.currentPlayback ?: return null
    if (player.tracks.isEmpty()) return null
    // A stopped player gives way to a read-aloud item that is currently speaking
    if (!player.running && SelectionStore.pinned.any { it.isSpeaking }) return null
    return player
}

fun buildSpeechRequest(controller: LibraryController): NowPlaying? {
    val player = findTrackLocation(controller)
    if (player != null) {
        val currentTrack = player.tracks.getOrNull(player.trackIndex)
        val trackBook = currentTrack?.book ?: controller.settingsStore.currentRecord
        val markerTitle = player.findMarkerAt()?.let { player.markers.getOrNull(it)?.title }
        // The title falls back from the marker title to the track title, then the book title, then
        // an empty string.
        val chapterLabel = markerTitle ?: currentTrack?.title ?: trackBook?.title ?: ""
        val bookKeyId = trackBook?.key ?: controller.settingsStore.currentTitle ?: "track"
        // A book key "abc" at track 2 gives "abc-2". When there is no key and no current title,
        // the id becomes "track-2".
        val mediaId = "$bookKeyId-${player.trackIndex}"
        val bookLabel = trackBook?.title ?: controller.settingsStore.currentUrl
        val bookAuthors = trackBook?.authors ?: emptyList()
        // canSeek holds only while duration is positive, and the previous and next flags are
        // always true.
        return NowPlaying(
            id = mediaId,
            title = chapterLabel,
            album = bookLabel,
            artists = bookAuthors,
            length = player.duration,
            playing = player.running,
            canGoNext = true,
            canGoPrevious = true,
            canSeek = player.duration > 0.0,
            rate = player.speed.toDouble()
        )
    } else {
        // Read-aloud entries can never seek and carry no album, artists or length.
        val item = getReadAloudItem() ?: return null
        return NowPlaying(
            id = "read-aloud-${item.currentTitle}-${item.chapterIndex}",
            title = item.currentTitle,
            playing = item.isSpeaking,
            canGoNext = true,
            canGoPrevious = true,
            canSeek = false,
            rate = item.speed.toDouble()
        )
    }
}

fun getTrackLocation(controller: LibraryController): PlayerState? = findTrackLocation(controller)
internal fun getReadAloudItem(): ReadAloudCursor? = findLastPlayableItem()
