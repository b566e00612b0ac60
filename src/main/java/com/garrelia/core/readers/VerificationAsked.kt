/*
 * A serializable reply whose defaults fill absent fields: sent is true and expiresInMinutes is 30.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class VerificationAsked(
    val status: String = "",
    val sentTo: String = "",
    val expiresInMinutes: Int = 30,
    val bindsToAccount: Boolean = false,
    val sent: Boolean = true,
    val message: String? = null,
)
