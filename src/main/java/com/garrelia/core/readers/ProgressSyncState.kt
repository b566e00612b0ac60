package com.garrelia.core.readers

import com.garrelia.core.model.ReadingProgress
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * State of the reading-progress sync, stored as JSON.
 *
 * Every field has a default, so a missing key reads as its default value.
 */
@Serializable
data class ProgressSyncState(
        val known: Map<String, BookProgress> = emptyMap(),
        val pending: Map<String, Pending> = emptyMap(),
        val arrivals: Map<String, Arrival> = emptyMap(),
        val declined: Map<String, Long> = emptyMap(),
        val shares: Map<String, Share> = emptyMap(),
        val finishedChanged: Map<String, Long> = emptyMap(),
        val fileHashes: Map<String, String> = emptyMap(),
        val elsewhereRead: Map<String, Long> = emptyMap(),
        val removedFromContinue: Map<String, Long> = emptyMap(),
        val resend: Set<String> = emptySet(),
        val pushedAt: Long = 0L,
        val stamps: Map<String, Long> = emptyMap(),
        val takesProgress: Boolean = true,
        val takesContinueReading: Boolean = true
) {
  /** A reading position together with the device that recorded it. */
  @Serializable data class Pending(val place: ReadingProgress, val device: String)

  /** The position that was replaced, the position put in its place, and the device involved. */
  @Serializable
  data class Arrival(val replaced: ReadingProgress, val place: ReadingProgress, val device: String)

  @Serializable data class Share(val fraction: Double, val at: Long)

  companion object {
    private val json = Json {
      // Keys this class does not declare are skipped rather than failing the decode, which
      // fromJson would otherwise turn into a full reset to an empty state.
      ignoreUnknownKeys = true
      explicitNulls = false
      // A null or unrecognised value for a field that has a default is replaced by that default
      // instead of aborting the whole decode.
      coerceInputValues = true
    }

    /**
     * Fields still at their default value are omitted from the output; fromJson restores them
     * through the constructor defaults.
     */
    fun toJson(state: ProgressSyncState): String = json.encodeToString(state)

    /** Parses [s]; any failure yields a fresh default state. */
    fun fromJson(s: String): ProgressSyncState =
            runCatching { json.decodeFromString<ProgressSyncState>(s) }.getOrDefault(ProgressSyncState())
  }
}
