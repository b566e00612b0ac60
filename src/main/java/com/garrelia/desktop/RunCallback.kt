/*
 * Runs block through session.runSuspended and calls onDone only on a non-null result.
 */
package com.garrelia.desktop

suspend fun RunCallback(
    session: ReadersSession,
    onDone: () -> Unit,
    block: suspend () -> Unit,
) {
    val ok = session.runSuspended { block() } != null
    if (!ok) return
    onDone()
}
