/*
 * Wraps signal rows in a serializable list, empty when none are given.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
internal data class SharedSignalsList(val signals: List<SharedSignal> = emptyList())
