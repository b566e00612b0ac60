/*
 * Flips a person's starred flag through the session's client: a starred value of null or false
 * sends true, and true sends false.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersPerson
import kotlinx.coroutines.CoroutineScope

internal class ShareWithFriendCheckLambda(
    private val session: ReadersSession,
    private val person: ReadersPerson
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val flag = person.starred != true
        session.client.setFriendStarred(person.id, flag)
    }
}
