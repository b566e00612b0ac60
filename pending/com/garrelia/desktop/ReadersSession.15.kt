package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.garrelia.core.localization.Localizer.localize as translate
import com.garrelia.core.readers.ApiException
import com.garrelia.core.readers.MessageTarget
import com.garrelia.core.readers.RatingsApi
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReadersRating
import java.util.concurrent.CancellationException

class ReadersSession(private val prefs: ReadersPreferences, private val client: ReadersClient, private val sealKey: String? = null) {

    /** The loaded ratings, keyed by book. */
    private val ratingsState: MutableState<Map<String, ReadersRating>> = mutableStateOf(emptyMap())
    val ratings: Map<String, ReadersRating>
        get() = ratingsState.value

    private fun setRatings(map: Map<String, ReadersRating>) {
        // A new map is assigned rather than mutated so the Compose state sees the change and
        // readers of ratings recompose.
        ratingsState.value = map
    }

    /** This device's key: read from the preferences, or created and stored on first use; sealed with [sealKey] when one is set. */
    private val deviceKey: () -> String = {
        if (sealKey != null) {
            // When nothing sealed is stored, or unsealing yields null, a fresh id is created and
            // stored sealed. The sealed and plain keys use different preference names, so neither
            // mode reads the other's value.
            KeySealer.unseal(sealKey, "readers:deviceKey.sealed", prefs.getString("readers:deviceKey.sealed"))
                ?: newRandomId().also { prefs.putString("readers:deviceKey.sealed", KeySealer.seal(sealKey, "readers:deviceKey.sealed", it)) }
        } else {
            prefs.getString("readers:deviceKey") ?: newRandomId().also { prefs.putString("readers:deviceKey", it) }
        }
    }

    /** Asks the server to check [value]; null when the request fails. */
    suspend fun check(value: String): Boolean? = runCatching { client.check(value) }.getOrNull()

    /** Fetches the ratings for the given books that aren't loaded yet; failures are ignored. */
    suspend fun loadRatings(keys: List<String>) {
        if (!isLoggedIn()) return
        val missing = keys.filter { !ratings.containsKey(it) }
        // When everything is already loaded, no request is made.
        if (missing.isEmpty()) return
        // Fetched entries override same-keyed ones, while earlier entries stay. A failed fetch
        // leaves ratings unchanged.
        runCatching { RatingsApi.fetchRatings(client, missing) }.getOrNull()?.let { setRatings(ratings + it) }
    }

    /** Sends a rating, records it in [ratings], and, when a rating, author and book are given, messages the author about it. */
    suspend fun submitRating(rating: Double?, review: String, author: ReadersPerson?, bookTitle: String?) {
        if (!isLoggedIn()) return
        try {
            setRatings(ratings + (review to RatingsApi.fetchRating(client, rating, review)))
        } catch (error: ApiException) {
            // A 404 means the server predates ratings; point at updating it rather than showing the raw error.
            setUnlockKey(if (error.status == 404) translate("Rating books needs the Calibre Reader server updated.") else error.message)
            return
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            setUnlockKey(error.message)
            return
        }
        // Tell the author separately; if this fails the rating itself already saved, so don't report an error for it.
        if (rating != null && author != null && bookTitle != null) {
            runCatching {
                client.message(ReadersRating.keyFor(bookTitle, rating), MessageTarget.Friend(author.id))
            }
        }
    }

    data class DeviceLimit(val message: String, val email: String, val password: String)

    companion object
}
