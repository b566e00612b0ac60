/*
 * Holds the result of redeeming a code for kotlinx serialization; every field has a default, so
 * missing keys decode to it.
 */
package com.garrelia.core.readers

import kotlinx.serialization.Serializable

@Serializable
data class CodeRedeemed(
    val status: String = "unlocked",
    val account: Boolean = false,
    val code: String = "",
    val token: String? = null,
    val moved: Boolean = false,
    val bound: Boolean = false,
    val attestation: String? = null,
)
