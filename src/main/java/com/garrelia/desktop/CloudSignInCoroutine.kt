package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import com.garrelia.core.storage.CloudProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

/**
 * Runs the cloud sign-in, reporting progress through [pairState] and errors through
 * [textState]. Clears the running job and the progress state once done.
 */
internal class CloudSignInCoroutine(
    private val libraryController: LibraryController,
    private val provider: CloudProvider,
    private val sessionState: CloudSessionState,
    private val pairState: MutableState<Pair<String?, Boolean>?>,
    private val textState: MutableState<String?>,
    private val jobState: MutableState<Job?>,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            val session =
                signIn(
                    controller = libraryController,
                    provider = provider,
                    onBrowser = { m, b -> setStatePair(pairState, m, b) },
                )
            sessionState.tokens = session.first
            sessionState.account = session.second
        } catch (e: CancellationException) {
            // Cancelled sign-in is not reported as an error.
        } catch (t: Exception) {
            // Only non-cancellation failures reach here. The CancellationException catch above is
            // itself an Exception, so it must stay first. Falls back to toString() when the
            // message is null.
            textState.value = t.message ?: t.toString()
        } finally {
            // Runs after success, error and cancellation alike, so the job and progress state are
            // always cleared.
            jobState.value = null
            pairState.value = null
        }
    }

    private fun setStatePair(
        state: MutableState<Pair<String?, Boolean>?>,
        msg: String?,
        b: Boolean,
    ) {
        state.value = msg to b
    }
}
