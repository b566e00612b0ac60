package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.MediaInfo
import com.garrelia.core.media.MediaKind2
import com.garrelia.core.media.MediaTrack
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The track count by media kind, plus the total duration when it is known. */
private fun trackSummary(info: MediaInfo, list: List<MediaTrack>): String {
  val parts = mutableListOf(
    when (info.kind) {
      MediaKind2.album ->
        if (list.size == 1) Localizer.localize("1 track") else Localizer.localize("%1\$@ tracks", list.size)
      MediaKind2.audiobook ->
        if (list.size == 1) Localizer.localize("1 chapter") else Localizer.localize("%1\$@ chapters", list.size)
      MediaKind2.series ->
        if (list.size == 1) Localizer.localize("1 episode") else Localizer.localize("%1\$@ episodes", list.size)
      MediaKind2.movie -> Localizer.localize("%1\$@ parts", list.size)
    }
  )
  info.duration?.let { parts.add(formatDuration(it)) }
  return parts.joinToString(" · ")
}

/** A playlist's cover image, loaded off the UI thread, or a queue icon while there is none. */
@Composable
fun PlaylistCover(id: String, modifier: Modifier) {
  val ctx = LocalAppTheme.current
  val file = ctx.shelfController.fileFor(id)
  val token = ctx.shelfController.count()
  // Keyed on the shelf count as well as the file, so the cover reloads when the shelf changes even
  // if the path stays the same. It stays null until loading finishes, so the icon shows meanwhile.
  val bitmap = produceState<ImageBitmap?>(null, file, token) {
    // With no file the value stays null and the queue icon remains.
    value = file?.let { withContext(Dispatchers.IO) { FileImageLoader(it) } }
  }.value
  Box(
    modifier = modifier.clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
    contentAlignment = Alignment.Center,
  ) {
    if (bitmap != null) {
      Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
      Icon(Icons.AutoMirrored.Outlined.QueueMusic, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }
  }
}

private fun readBitmap(state: State<ImageBitmap?>): ImageBitmap? = state.value

/** Splits the tracks into consecutive sections by their disc or season number. */
private fun groupTracks(info: MediaInfo, list: List<MediaTrack>): List<Pair<String?, List<Pair<Int, MediaTrack>>>> {
  val sections = ArrayList<Triple<String, String?, MutableList<Pair<Int, MediaTrack>>>>()
  // The index kept with each track is its position in the full list, not within its section.
  list.forEachIndexed { i, track ->
    val number = when (info.kind) {
      MediaKind2.album, MediaKind2.audiobook -> track.disc
      MediaKind2.series -> track.season
      MediaKind2.movie -> null
    }
    // Tracks with no number share the key "-", so a run of them forms one untitled section.
    val key = number?.toString() ?: "-"
    val last = sections.lastOrNull()
    // Only the last section is compared, so sections are runs: disc 1, disc 2, then disc 1 again
    // gives three sections.
    if (last != null && last.first == key) last.third.add(i to track)
    else {
      val title =
        if (info.kind == MediaKind2.series) number?.let {
          // Season 0 is titled as specials rather than as a numbered season.
          if (it == 0) Localizer.localize("Specials") else Localizer.localize("Season %1\$@", it)
        } else number?.let { Localizer.localize("Disc %1\$@", it) }
      sections.add(Triple(key, title, mutableListOf(i to track)))
    }
  }
  // A single section is no grouping: it gets no title.
  if (sections.size == 1) return listOf(null to sections[0].third)
  return sections.map { it.second to it.third }
}

/**
 * The secondary line of a track row: for music and audiobooks the artists when they differ from
 * the book's authors, for series the episode's date and summary.
 */
private fun trackSubtitle(kind: MediaKind2, track: MediaTrack, record: BookRecord): String? =
  when (kind) {
    MediaKind2.album, MediaKind2.audiobook ->
      track.artists.takeIf { it.isNotEmpty() && it != record.authors }?.joinToString(", ")
    MediaKind2.series ->
      listOfNotNull(track.date, track.summary).joinToString(" · ").ifEmpty { null }
    MediaKind2.movie -> null
  }
