package com.garrelia.core.readers

/**
 * Device details sent with the reader's registration, plus the server poll interval.
 * Pure functions so they're unit-testable off-device.
 */
object DeviceInfo {
    /** The second and third space-separated words of the trimmed [server] string
     *  joined by a space, or "?" when it has fewer than three words. */
    fun parsePlatform(server: String = ReadersClient.getUserAgent()): String {
        // Splits on single spaces, so doubled spaces give empty words: "a  b c" yields parts ["a",
        // "", "b", "c"] and the result " b".
        val parts = server.trim().split(" ")
        return if (parts.size >= 3) "${parts[1]} ${parts[2]}" else "?"
    }

    /** The `model` / `system` / `appVersion` map describing this device. */
    fun deviceParams(model: String, system: String, appVersion: String): Map<String, String> =
        mapOf("model" to model, "system" to system, "appVersion" to appVersion)

    /** Clamp the server-supplied poll interval to 15..3600 seconds; 60 when none is given. */
    fun clampInterval(seconds: Int?): Int = seconds?.coerceIn(15, 3_600) ?: 60
}
