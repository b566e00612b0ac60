/*
 * Holds serializable client credentials, and can check that the id and redirect URI are present or
 * give a trimmed copy.
 */
package com.garrelia.core.storage

import kotlinx.serialization.Serializable

@Serializable
data class CloudAppKey(
    val clientId: String,
    val clientSecret: String? = null,
    val redirectUri: String,
) {
        val isConfigured: Boolean
            get() = clientId.isNotEmpty() && redirectUri.isNotEmpty()

        /**
         * A secret that is blank after trimming becomes null, while isConfigured checks the raw
         * values.
         */
        fun normalized(): CloudAppKey = copy(
            clientId = clientId.trim(),
            clientSecret = clientSecret?.trim()?.takeIf { it.isNotEmpty() },
            redirectUri = redirectUri.trim(),
        )
}
