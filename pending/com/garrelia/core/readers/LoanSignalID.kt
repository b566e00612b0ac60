package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * File-private: only code in this file can build or serialize it.
 */
@Serializable
private data class LoanSignalID(val id: Int)
