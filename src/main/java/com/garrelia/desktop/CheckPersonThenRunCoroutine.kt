/*
 * Unblocks the person, running the block only when the session's call returns true.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersPerson

suspend fun checkPersonThenRun(
    session: ReadersSession,
    person: ReadersPerson,
    block: suspend () -> Unit,
) {
    if (session.setPersonBlocked(person, blocked = false)) {
        block()
    }
}
