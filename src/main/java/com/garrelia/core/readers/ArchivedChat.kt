/*
 * Pairs a chat target with a message count, optional oldest/newest values and completeness flag.
 */
package com.garrelia.core.readers

data class ArchivedChat(val chat: MessageTarget, val count: Int, val oldest: Int?, val newest: Int?, val complete: Boolean)
