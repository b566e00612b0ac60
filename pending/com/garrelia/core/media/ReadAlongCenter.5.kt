package com.garrelia.core.media

import com.garrelia.core.model.BookRecord
import java.io.File
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file holds the part of ReadAlongCenter that loads the page texts around the
// reader, places the audio in the text, records per-track edges, posts notices, and
// keeps the enabled and excluded state of a book. The other parts hold the rest of
// the class.
class ReadAlongCenter {

	/** Loads the text of a page in the background, keeping only the pages near it. */
	private fun prefetch(index: Int, session: PageTextCache) {
		// Set.add returns false when this page is already loading, so each page is loaded by only
		// one job at a time.
		if (!loadingPages.add(index)) return
		scope.launch {
			val list = withContext(dispatcher) {
				loadChapterList(session, index)
			}
			// The book may have changed while the text loaded; a list from an older layout is
			// dropped, not cached.
			if (bookLayout !== session) return@launch
			pageTexts[index] = list
			// Past six cached pages, only pages within two of this one are kept: loading page 10
			// keeps 8 through 12.
			if (pageTexts.size > 6) pageTexts.keys.filter { abs(it - index) > 2 }
				.forEach { pageTexts.remove(it) }
			loadingPages.remove(index)
		}
	}

	/** Listens to the audio around [seconds] and places it in the text, reporting the outcome. */
	private suspend fun placeAt(
		seconds: Double,
		slack: Double,
		span: Double,
		disfluent: Boolean
	): Placement {
		val sync = audiobookSync ?: return Placement.cannot
		val layout = bookLayout ?: return Placement.cannot
		if (files.isEmpty()) return Placement.cannot
		// The audio spot is taken slack seconds early, never before zero.
		val spot = sync.timeToAudioSpot(max(0.0, seconds - slack))
		if (spot.track !in files.indices) {
			// Heard past the last track: note how far it goes.
			maxTime = max(maxTime, seconds + span)
			return Placement.cannot
		}
		val words = sync.audioSpotToTextSpot(sync.timeToAudioSpot(seconds)).index
		// Candidate pages run two either side of the word's page, clamped to the book: word page
		// 10 gives pages 8 to 12.
		val near = (max(0, words - 2)..max(0, min(layout.pageCount - 1, words + 2))).toList()
		val chapter = sync.sectionDuration(spot.track)
		// The listen lasts at least one second and never runs past the track: slack 2 and span 8
		// with 5 seconds left give 5.
		val length = max(1.0, min(slack + span, chapter - spot.time))
		val file = files[spot.track]
		val bookName = sync.title ?: layout.resolvedKey
		val trackStart = sync.audioSpotToTime(AudioSpot(spot.track, 0.0))
		val result = engine.align(
			file,
			spot.time,
			length,
			bookName,
			isDone()
		)
		// Only words that were actually heard are looked up in the text.
		var anchors: List<AudiobookSync.Anchor> = emptyList()
		if (result is HeardResult.Heard && result.words.isNotEmpty()) {
			withContext(dispatcher) {
				anchors = resolveAnchors(result, near, layout, sync, trackStart, disfluent, seconds)
			}
		}
		// Results are discarded once the job is cancelled or the book changes during the listen.
		if (!coroutineContext.isActive || bookLayout !== layout) return Placement.cannot
		val from = trackStart + spot.time
		val to = from + length
		// Extend the heard window when this listen joins it, else start a new one.
		if (from >= lowerBound - 2 && from <= maxTime + 2) maxTime = max(maxTime, to)
		else {
			lowerBound = from
			maxTime = to
		}
		return when (result) {
			HeardResult.NotAllowed -> {
				armed = true
				postNotice(engine.permissionNotice())
				Placement.cannot
			}

			is HeardResult.Unsupported -> {
				armed = true
				val tag = sync.title ?: layout.resolvedKey
				val language = languageName(tag)
				if (engine !== NoSpeechRecognizer.instance) postNotice(
					engine.normalize(
						language,
						isDone()
					)
				)
				if (!isDone() && engine.isSupported()) {
					_pendingDownload.value = true
				}
				Placement.cannot
			}

			is HeardResult.CannotStart -> {
				armed = true
				postNotice(
					"Speech recognition does not start on this device, so the audiobook is " +
						"placed by its chapters, which may be some way from the words said. " +
						"You can turn the pages yourself instead."
				)
				Placement.cannot
			}

			is HeardResult.Failed -> Placement.nothingFound

			is HeardResult.Heard -> {
				val heard = result.words
				audiobookSync?.markHeard(from, to)
				// Count listens that hear plenty of words but find none of them in the text.
				if (anchors.isEmpty() && heard.size >= 10) mismatches += 1
				else if (anchors.isNotEmpty()) mismatches = 0
				// Equality, not at-least, posts the notice once per run of mismatches.
				if (mismatches == MISMATCH_LIMIT) {
					postNotice(
						"The words said in the audiobook are not found in this book (is it in another " +
							"language, or of another edition?), so it is placed by its chapters. You can " +
							"turn the pages yourself instead."
					)
				}
				// Anchor times become offsets within the track, matching spot.time.
				val offsets = anchors.map { it.audio - trackStart }
				recordEdges(spot.track, heard, offsets, spot.time, spot.time + length, chapter)
				if (anchors.isEmpty()) {
					// The placement is published even without anchors, since the heard span has
					// just been marked.
					publishPlacement()
					return Placement.nothingFound
				}
				audiobookSync?.addAnchors(anchors)
				audiobookSync?.refine(seconds, 300.0, 3.0)
				publishPlacement()
				Placement.placed
			}
		}
	}

	/** The language a book is said to be in, as it reads for a person. */
	private fun languageName(tag: String?): String = tag
		?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
		?.takeIf { it.isNotEmpty() } ?: "this language's"

	/** The outcome of placing the audio in the text. */
	private enum class Placement { placed, nothingFound, cannot }

	private class SyncPlan(
		val session: PageTextCache,
		val sync: AudiobookSync?,
		val files: List<File>,
		val index: Int
	)

	/**
	 * Records where the track's text begins and ends, from what was heard near the
	 * track's start and at its end.
	 */
	private fun recordEdges(
		track: Int,
		heard: List<TranscriptAligner.TimedWord>,
		offsets: List<Double>,
		start: Double,
		end: Double,
		chapter: Double
	) {
		val entry = trackEdges[track]
		val known = entry?.begin
		/**
		 * A begin edge is sought only for a listen from the track's first second, or one
		 * continuing a pending count within its first 120 seconds.
		 */
		if (known == null && (start < 1.0 || pendingCounts[track] != null && start < 120.0)) {
			val earlier = pendingCounts[track] ?: 0
			if (offsets.isEmpty()) pendingCounts[track] = earlier + heard.size
			else {
				pendingCounts.remove(track)
				// Words heard by earlier listens that found nothing count against the allowance.
				val seconds = SpeedRateFinder.findEdge(
					heard, offsets, max(0, 4 - earlier)
				)
				if (seconds != null) {
					val backCounted = trackEdges[track] ?: AudiobookSync.TrackEdges()
					trackEdges[track] = backCounted.copy(begin = seconds)
					saveEdges()
				}
			}
		}
		/**
		 * An end edge is sought only when the listen reaches within one second of the track's end.
		 */
		if (end >= chapter - 1) {
			val seconds = SpeedRateFinder.findEdge(heard, offsets)
			if (seconds != null) {
				val entry = trackEdges[track] ?: AudiobookSync.TrackEdges()
				trackEdges[track] = entry.copy(end = seconds)
				saveEdges()
			}
		}
	}

	private fun saveEdges() {
		audiobookSync?.setTrackEdges(trackEdges.toMap())
	}

	/** Say what happened, and open the notice for a person. */
	private fun postNotice(text: String?) {
		// Without a selected book the notice is dropped; excluded books get none.
		val book = _selection.value ?: return
		if (!isExcluded(book.textRecord)) {
			_message.value = text
			_active.value = true
		}
	}

	/** Whether the service is off for a book. */
	fun isExcluded(record: BookRecord): Boolean =
		record.key in choices.turnedByHand

	private fun setActiveRecord(record: BookRecord) {
		_enabled.value = !isExcluded(record)
		_activeRecords.value += 1
	}

	fun setEnabled(value: Boolean) {
		_enabled.value = value
		if (!value) {
			_message.value = null
			_active.value = false
			_pendingDownload.value = false
		}
		// Without a selected book the state changes but no choice is saved.
		val key = _selection.value?.textRecord?.key ?: return
		val pairing = choices
		val excluded = if (value) pairing.turnedByHand - key else pairing.turnedByHand + key
		saveChoices(pairing.copy(turnedByHand = excluded))
	}

	fun refreshEnabled(record: BookRecord) {
		_enabled.value = !isExcluded(record)
	}

	fun disable() {
		setEnabled(false)
	}

	private class AnchorLookup(
		val answered: Boolean,
		val covered: IntRange? = null,
		val anchors: List<AudiobookSync.Anchor> = emptyList()
	)

	companion object {

		/**
		 * Listens in a row that hear plenty of words but place none, before the reader
		 * is told the audio does not match the text.
		 */
		private const val MISMATCH_LIMIT = 4
	}
}
