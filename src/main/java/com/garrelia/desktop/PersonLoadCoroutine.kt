/*
 * Unblocks the person through the session and ignores whether that call succeeded.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersPerson

suspend fun runPersonLoad(
    session: ReadersSession,
    person: ReadersPerson,
) {
    session.setPersonBlocked(person, false)
}
