/*
 * Hands a friend request's id to rejectInvite on the repository.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersFriendRequest

private suspend fun ReadersRepository.cancelFriendRequest(request: ReadersFriendRequest) {
    rejectInvite(request.id)
}
