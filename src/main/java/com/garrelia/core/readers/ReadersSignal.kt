package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * One signal captured by the node and delivered at `/readers/events`.
 *
 * @param id the capture id of this signal.
 * @param kind the kind of signal.
 * @param data opaque payload carried with the signal; empty when absent.
 */
@Serializable
data class ReadersSignal(val id: Int, val kind: String, val data: String = "")
