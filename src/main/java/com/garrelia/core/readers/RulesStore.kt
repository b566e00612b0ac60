package com.garrelia.core.readers

import kotlinx.serialization.Serializable
import java.io.File

/**
 * Holds the Readers rules across launches and refreshes them from the server at
 * most once an hour.
 *
 * The last-heard rules are loaded into the process-wide [ReadersRules] state when
 * the store is created, so they apply from the start without a network call. A
 * fetch then only ever re-sets that state.
 *
 * A fetch that throws or returns null leaves the current state untouched.
 */
class RulesStore(
  private val file: File,
  private val clientProvider: () -> ReadersClient?,
) {
  /** The moment the rules were last heard from the server; null if never (or not by this store). */
  private var lastFetchedAt: Long? = null

  init {
    // Warm the process-wide state from what was heard last; a missing or unreadable file loads nothing.
    val heard = runCatching {
      JsonConfig.json.decodeFromString(Heard.serializer(), file.readText())
    }.getOrNull()
    if (heard != null) {
      // Restoring the saved time means a relaunch within the hour of the last fetch skips the
      // network.
      lastFetchedAt = heard.at
      ReadersRules.current = heard.rules
    }
  }

  /**
   * Fetch the rules unless the last successful fetch was less than an hour ago (a `null` lastFetchedAt always fetches).
   */
  suspend fun refresh(now: Long = System.currentTimeMillis()) {
    // Rules heard within the hour are not fetched again.
    if (lastFetchedAt != null && now - lastFetchedAt!! < OPEN_TTL_MS) return
    val rules = runCatching { clientProvider()?.let { QuizApi.fetchRules(it) } }.getOrNull()
      ?: return // failed → current state untouched
    // The hour restarts here even if the save below fails; the next launch then reads the older
    // file.
    lastFetchedAt = now
    ReadersRules.current = rules
    // A failed save is dropped, because the in-memory rules and time already hold the new fetch.
    runCatching {
      file.writeText(
        JsonConfig.json.encodeToString(Heard.serializer(), Heard(at = now, rules = rules)),
      )
    }
  }

  /** The rules heard, and when. */
  @Serializable
  private data class Heard(val at: Long, val rules: ReadersRules)

  /**
   * 60L * 60_000 gives 3,600,000 ms.
   */
  private companion object {
    /** How long fetched rules are trusted before refreshing again: one hour. */
    private const val OPEN_TTL_MS = 60L * 60_000
  }
}
