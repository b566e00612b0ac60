package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * The id the server gives a sent loan signal.
 */
@Serializable
internal data class LoanSignalID(val id: Int)
