package com.garrelia.desktop

import java.io.File
import java.util.ServiceLoader
import javax.accessibility.AccessibilityProvider

/**
 * Detects whether the Java Access Bridge is present and active, and describes
 * the screen reader support of the current platform.
 *
 * On Windows the bridge serves JAWS and NVDA; VoiceOver on macOS goes through
 * Java's own bridge, and Orca on Linux cannot read the app.
 */
object AccessBridgeDetector {

    private const val BRIDGE_PROVIDER = "com.sun.java.accessibility.AccessBridge"

    /**
     * Resolves the `assistive_technologies` class to use for the Java Access
     * Bridge on Windows, or returns `null` when the property must be left
     * untouched: off Windows, when the property is already set, when the bridge
     * is not installed, or when the properties text already configures it.
     */
    fun resolveBridgeClass(
        osName: String,
        assistiveTechnologies: String?,
        propertiesText: String?,
        hasBridgeDll: Boolean,
    ): String? {
        // An explicit system property always wins, even an empty one: only a null value lets the
        // bridge be requested.
        if (!osName.startsWith("Windows") || assistiveTechnologies != null) {
            return null
        }

        // Without the bridge dll under java.home, the bridge class is never requested.
        if (!hasBridgeDll) {
            return null
        }

        // Comment lines start with '#' or '!'
        val configured = propertiesText
            ?.lineSequence()
            ?.map { it.trim() }
            ?.any { !it.startsWith("#") && !it.startsWith("!") &&
                it.startsWith("assistive_technologies") } == true

        // A non-comment line starting with assistive_technologies counts as configured whatever
        // its value, so the file's setting is left in force.
        if (configured) {
            return null
        }

        return BRIDGE_PROVIDER
    }

    /** True when the Java Access Bridge is on this machine. Never throws. */
    fun isAccessBridgeInstalled(): Boolean {
        // Any failure, including a security exception from reading properties, reports the bridge
        // as absent.
        return try {
            val osName = System.getProperty("os.name").orEmpty()
            if (!osName.startsWith("Windows")) return false

            val providerNames = listProviderNames()
            val hasBridgeDll = File(System.getProperty("java.home"), "bin/javaaccessbridge.dll").isFile

            isBridgeListed(osName, providerNames, hasBridgeDll)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * True when running on Windows, the JDK ships the bridge dll and the bridge
     * provider is among the given provider names.
     */
    fun isBridgeListed(osName: String, providerNames: List<String>, hasBridgeDll: Boolean): Boolean {
        if (!osName.startsWith("Windows")) return false

        return hasBridgeDll && BRIDGE_PROVIDER in providerNames
    }

    /** Names of the providers on the classpath. Never throws. */
    fun listProviderNames(): List<String> {
        return try {
            // A provider that fails to instantiate yields null and is dropped alone; only a
            // failure of the lookup itself empties the list.
            ServiceLoader
                .load(AccessibilityProvider::class.java, ClassLoader.getSystemClassLoader())
                .stream()
                .map { provider -> runCatching { provider.get().name }.getOrNull() }
                .toList()
                .filterNotNull()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Reads the runtime accessibility properties, looking in the user home first
     * and then in `<java.home>/conf/accessibility.properties`. Returns null when
     * neither can be read.
     */
    private fun readAccessibilityProperties(): String? {
        val userFile = File(System.getProperty("user.home").orEmpty(), ".accessibility.properties")

        // A user file that is unreadable or blank falls through to the JDK file; the JDK file is
        // returned even when blank.
        if (userFile.isFile) {
            runCatching { userFile.readText() }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }
        }

        val javaFile = File(System.getProperty("java.home").orEmpty(), "conf/accessibility.properties")
        return javaFile.takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }
    }

    /** A screen-reader-specific status description. */
    fun describeStatus(osName: String, assistiveTechnologies: String?, hasBridgeDll: Boolean): String {
        // Substring match, so a comma-separated list naming the bridge among others counts as
        // loaded.
        val bridgeLoaded = assistiveTechnologies?.contains("com.sun.java.accessibility.AccessBridge") == true

        return if (osName.startsWith("Windows")) {
            if (bridgeLoaded) {
                "Java Access Bridge loaded (NVDA, JAWS)"
            } else if (!hasBridgeDll) {
                "no Java Access Bridge in this Java (${System.getProperty("java.home")}): " +
                    "screen readers cannot read the app"
            } else {
                "Java Access Bridge not loaded: assistive technologies set to " +
                    (assistiveTechnologies ?: "none")
            }
        } else if (osName.startsWith("Mac")) {
            "VoiceOver, through Java's own bridge"
        } else {
            "Linux: Orca cannot read Compose for Desktop (no AT-SPI bridge)"
        }
    }

    /**
     * The status description for this machine, with the assistive technologies
     * taken from the system property first, then from the accessibility
     * properties on disk.
     */
    fun resolveAssistiveTechnologies(): String {
        val osName = System.getProperty("os.name").orEmpty()

        // For example, assistive_technologies=com.sun.java.accessibility.AccessBridge gives
        // com.sun.java.accessibility.AccessBridge; a line without '=' gives the whole line.
        val assistiveTechnologies = System.getProperty("javax.accessibility.assistive_technologies")
            ?: readAccessibilityProperties()
                ?.lineSequence()
                ?.map { it.trim() }
                ?.firstOrNull { it.startsWith("assistive_technologies") }
                ?.substringAfter('=')
                ?.trim()

        return describeStatus(osName, assistiveTechnologies, isAccessBridgeInstalled())
    }

    /**
     * Requests the Java Access Bridge through the assistive technologies system
     * property. No-op off Windows, when the bridge is not installed and when the
     * bridge is already configured.
     */
    fun applyAccessBridgeProperty() {
        // runCatching is inline, so the early return leaves this function; any failure leaves the
        // property unchanged.
        runCatching {
            val osName = System.getProperty("os.name").orEmpty()
            if (!osName.startsWith("Windows")) return

            val bridgeClass = resolveBridgeClass(
                osName = osName,
                assistiveTechnologies = System.getProperty("javax.accessibility.assistive_technologies"),
                propertiesText = readAccessibilityProperties(),
                hasBridgeDll = isAccessBridgeInstalled(),
            )

            if (bridgeClass != null) {
                // AWT reads this property when its toolkit loads assistive technologies, so it
                // only takes effect if set before then.
                System.setProperty("javax.accessibility.assistive_technologies", bridgeClass)
            }
        }
    }
}
