/*
 * Defines a serializable record holding a single integer sequence number.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * When decoded input lacks seq, kotlinx.serialization uses the default 0.
 */
@Serializable internal data class SharedWritten(val seq: Int = 0)
