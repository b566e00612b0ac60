package com.garrelia.core.storage

import kotlinx.serialization.Serializable

@Serializable
data class CloudAppKey(
    val clientID: String,
    val clientSecret: String? = null,
    val redirectURI: String,
) {
        /**
         * The client secret is not required for a configured key.
         */
        val isConfigured: Boolean
            get() = clientID.isNotEmpty() && redirectURI.isNotEmpty()

        /**
         * A blank secret becomes null, so it is treated as absent.
         */
        fun normalized(): CloudAppKey = copy(
            clientID = clientID.trim(),
            clientSecret = clientSecret?.trim()?.takeIf { it.isNotEmpty() },
            redirectURI = redirectURI.trim(),
        )
}
