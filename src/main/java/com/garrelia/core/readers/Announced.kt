/*
 * Serializable wrapper that carries exactly one DeviceBook as its only field.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class Announced(val book: DeviceBook)
