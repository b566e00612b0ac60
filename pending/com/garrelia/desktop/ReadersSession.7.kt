package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.MessageStore2
import com.garrelia.core.readers.OfflineQuizStore
import com.garrelia.core.readers.ReadersClient
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersHome
import com.garrelia.core.readers.ReadersUser

class ReadersSession(
    private val settings: ReadersPreferences,
    private val sealKey: String,
    private val label: String,
    private val savedStore: JsonFileStore<ReadersSaved>,
    private val savedState: ReadersSaved,
    val client: ReadersClient,
    val friendStore: MessageStore2,
    val quizStore: OfflineQuizStore,
    private val signedInState: MutableState<Boolean>,
    private val home: MutableState<ReadersHome?>,
    private val clubsState: MutableState<List<ReadersClub>?>
) {

    suspend fun refreshClubs() {
        if (!isLoggedIn()) return
        val page = runSuspended { client.getClubs() }
        // A null page leaves clubs and the daily quiz untouched; invites and requests are still
        // fetched.
        if (page != null) {
            setClubs(page.clubs)
            setDailyQuiz(page.rules)
        }
        runSuspended { client.getClubInvites() }?.let { setMyClubs(it) }
        // Club requests are loaded best-effort; a failure leaves them unchanged.
        runCatching { client.getClubRequests() }.getOrNull()?.let { setClubRequests(it) }
        // Runs even when every fetch above yielded null, so clearing never waits on a successful
        // load.
        clearClubsState()
    }

    suspend fun unlockClubs() {
        refreshClubs()
        if (getRules() == null) setUnlockKey(Localizer.localize("Thank you. All the clubs are open to you now."))
    }

    private fun onUserLoaded(user: ReadersUser) {
        setUser(user)
        clearClubsState()
    }

    suspend fun updateDisplayName(name: String) {
        val trimmed = name.trim()
        // Whitespace-only names send no request; "  Ann " is sent as "Ann".
        if (trimmed.isEmpty()) return
        runAction { client.updateProfile(trimmed) }?.let { onUserLoaded(it) }
    }

    suspend fun userExists(email: String): Boolean {
        // Answers true only when the profile update returns a user, and that user then replaces
        // the current one.
        val user = runAction { client.updateProfile(userLink = email.trim()) }?.also { onUserLoaded(it) }
        return user != null
    }

    suspend fun setProfileVisibility(visible: Boolean) {
        runAction { client.updateProfile(visibility = visible) }?.let { onUserLoaded(it) }
    }

    companion object

}
