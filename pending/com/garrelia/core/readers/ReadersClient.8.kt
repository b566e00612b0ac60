package com.garrelia.core.readers

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class ReadersClient(private val baseUrl: String) {
    private var authToken: String? = null
    private var lastRequestTime: Long = 0

    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .build()

    private var tokenProvider: (() -> String?)? = null

    // ── ClientInfo ─────────────────────────────────────────────

    companion object ClientInfo {
        /**
         * Unknown keys are skipped, and values that cannot be decoded fall back to the field
         * defaults below.
         */
        private val json = Json {
            ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true
        }
        private var appName: String = ""
        /**
         * Computed once, on first getUserAgent call, so setAppName must run before that; later
         * changes are not picked up. Version is always "0", e.g. "Reader 0 (mac) macOS 26.2".
         */
        private val userAgent = lazy {
            buildUserAgent(getAppName(), null, getPlatform(), describeOs())
        }

        fun getAppName(): String = appName

        fun setAppName(value: String) {
            appName = value
        }

        /**
         * The OS description a client should send in a User-Agent, e.g.
         * "macOS 26.2" / "Linux 6.8" / "Windows 10". On Windows the OS name
         * is returned without the version. Android is identified by the
         * platform segment, not the OS segment, so this returns null there
         * (the caller should omit it).
         */
        fun describeOs(
            osName: String = System.getProperty("os.name").orEmpty(),
            osVersion: String = System.getProperty("os.version").orEmpty()
        ): String? {
            if (getPlatform() == "android") {
                return null
            }
            val name = osName.trim()
            val version = osVersion.trim()
            val nameLower = name.lowercase()
            // Windows names already carry the release, e.g. "Windows 10", so the version is
            // dropped.
            if (nameLower.startsWith("windows")) {
                return name.ifEmpty { "Windows" }
            }
            val family = if (nameLower.startsWith("mac") || nameLower.contains("darwin")) {
                "macOS"
            } else {
                // An unknown non-empty name is kept as-is; only an empty one becomes "Linux".
                name.ifEmpty { "Linux" }
            }
            return if (version.isEmpty()) family else "$family $version"
        }

        /**
         * Build a User-Agent of the form `appName version (platform) suffix`.
         * Version and platform have their spaces removed and fall back to "0"
         * when empty; a blank suffix is left out.
         */
        fun buildUserAgent(appName: String, version: String?, platform: String?, suffix: String?): String {
            val extra = suffix?.trim()?.takeIf { it.isNotEmpty() }
            return "$appName ${sanitizeVersion(version)} (${sanitizeVersion(platform)})${if (extra != null) " $extra" else ""}"
        }

        /**
         * Spaces are stripped so each token stays one word, e.g. "1 2" becomes "12"; null or empty
         * gives "0".
         */
        private fun sanitizeVersion(version: String?): String {
            return (version?.replace(" ", "")?.takeIf { it.isNotEmpty() }) ?: "0"
        }

        fun getUserAgent(): String {
            return userAgent.value
        }

        /**
         * The VM is checked before os.name because Android reports a Linux os.name, which would
         * otherwise fall through to "linux".
         */
        fun getPlatform(): String {
            val vm = (System.getProperty("java.vm.vendor").orEmpty() + " " + System.getProperty("java.vm.name").orEmpty()).lowercase()
            if (vm.contains("android") || vm.contains("dalvik")) {
                return "android"
            }
            val os = System.getProperty("os.name").orEmpty().lowercase()
            if (os.startsWith("windows")) {
                return "windows"
            }
            return if (os.startsWith("mac") || os.contains("darwin")) "mac" else "linux"
        }

        fun getJson(): Json {
            return json
        }
    }

    @Serializable
    private data class Conversations(val conversations: List<ReadersConversation> = emptyList())

    @Serializable
    private data class Free(val available: Boolean = true)

    @Serializable
    private data class Invites(val invites: List<ReadersClub> = emptyList())
}
