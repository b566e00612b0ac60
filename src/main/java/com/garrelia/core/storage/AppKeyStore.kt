package com.garrelia.core.storage

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Resolves the OAuth app credentials ([CloudAppKey]) used to authorize with each provider.
 *
 * Precedence:
 * 1. A key saved via [saveKey] for the provider, with its client secret read back from a
 *    separate slot. Ignored when it can't be parsed or isn't configured.
 * 2. A built-in clientId for the provider from [builtInClientIds].
 * 3. null (caller prompts the user to add a key).
 */
class AppKeyStore(
    private val platform: Platform,
    private val readSetting: (String) -> String?,
    private val writeSetting: (String, String?) -> Unit,
    private val builtInClientIds: Map<CloudProvider, String> = defaultBuiltInClientIds,
) {
    /** Settings key holding a provider's App Key as JSON, without its client secret. */
    private fun appKeyName(provider: CloudProvider): String = "cloudKey.${provider.name}"

    /** Separate settings key holding a provider's App Key client secret. */
    private fun secretName(provider: CloudProvider): String = "cloud-secret:${provider.name}"

    /** Resolves the effective App Key for [provider]: the stored key, else the built-in default. */
    fun resolveKey(provider: CloudProvider): CloudAppKey? =
        loadStoredKey(provider) ?: defaultKey(provider)

    /**
     * Resolves the App Key that a saved [tokens] belongs to.
     *
     * Prefers the stored or default key whose `clientId` matches the token's recorded
     * `clientID`, then falls back to the stored key, then the default key.
     */
    fun resolveKey(provider: CloudProvider, tokens: CloudTokens): CloudAppKey? {
        val stored = loadStoredKey(provider)
        val default = defaultKey(provider)
        val tokenClientId = tokens.clientID
        if (tokenClientId != null) {
            // Stored is listed before default, so when both share the token's clientId the stored
            // key, with its secret, wins.
            listOfNotNull(stored, default).firstOrNull { it.clientId == tokenClientId }?.let { return it }
        }
        // Reached when the token records no clientID or neither key matches it.
        return stored ?: default
    }

    /**
     * The built-in App Key for [provider], built from its non-empty clientId in
     * [builtInClientIds] with no client secret and the provider's redirect URI.
     */
    fun defaultKey(provider: CloudProvider): CloudAppKey? {
        val clientId = builtInClientIds[provider]
        // An empty clientId counts as no built-in key, the same as a provider missing from the
        // map.
        return clientId?.takeIf { it.isNotEmpty() }?.let { id ->
            CloudAppKey(
                clientId = id,
                clientSecret = null,
                redirectUri = provider.getRedirectUri(platform, id),
            )
        }
    }

    /**
     * The user's stored App Key for [provider], with its client secret from the separate slot
     * (an empty secret counts as none). An unparseable or unconfigured key yields null.
     */
    fun loadStoredKey(provider: CloudProvider): CloudAppKey? {
        val json = readSetting(appKeyName(provider)) ?: return null
        // Malformed JSON yields null instead of throwing, so a corrupt entry falls back to the
        // default key.
        val stored = runCatching { appKeyJson.decodeFromString<CloudAppKey>(json) }.getOrNull() ?: return null
            val secret = readSetting(secretName(provider))?.takeIf { it.isNotEmpty() }
            // Any secret inside the JSON is replaced by the separate slot's value, so only that
            // slot supplies it.
            val key = stored.copy(clientSecret = secret)
            return if (key.isConfigured) key else null
    }

    /** Saves a user-provided App Key for [provider], normalizing it; the secret is stored separately. */
    fun saveKey(key: CloudAppKey, provider: CloudProvider) {
        val normalized = key.normalized()
        // The secret is nulled before encoding so it never lands in the JSON entry; with
        // explicitNulls off, the field is simply omitted.
        val keyJson = appKeyJson.encodeToString(normalized.copy(clientSecret = null))
        writeSetting(appKeyName(provider), keyJson)
        // A null secret is written through, the same call deleteKey uses to clear the slot.
        writeSetting(secretName(provider), normalized.clientSecret)
    }

    /** Removes any stored App Key for [provider], reverting to that provider's defaults. */
    fun deleteKey(provider: CloudProvider) {
        writeSetting(appKeyName(provider), null)
        writeSetting(secretName(provider), null)
    }

    /** The provider-specific URL a user opens to register/manage their own App Key. */
    fun consoleUrl(provider: CloudProvider): String = when (provider) {
        CloudProvider.dropbox -> "https://www.dropbox.com/developers/apps"
        CloudProvider.googleDrive -> "https://console.cloud.google.com/apis/credentials"
        CloudProvider.oneDrive -> "https://entra.microsoft.com/#view/Microsoft_AAD_RegisteredApps/ApplicationsListBlade"
        CloudProvider.box -> "https://app.box.com/developers/console"
    }

    companion object {
        private val defaultBuiltInClientIds: Map<CloudProvider, String> = mapOf(
            CloudProvider.dropbox to "YOUR_DROPBOX_APP_KEY",
            CloudProvider.oneDrive to "YOUR_ONEDRIVE_CLIENT_ID",
        )

        /**
         * ignoreUnknownKeys lets entries with extra fields still parse, and explicitNulls off
         * drops null fields on encode.
         */
        private val appKeyJson: Json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    }
}
