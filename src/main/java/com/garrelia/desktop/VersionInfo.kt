package com.garrelia.desktop

import com.garrelia.core.readers.ReadersClient
import java.util.Collections
import java.util.jar.Manifest

/*
 * Builds the client description string
 * (`ReadersClient.ClientInfo.buildUserAgent(platform, implVersion, implBuild, appName)`)
 * from the platform string, the app's `MANIFEST.MF` Implementation-Version/Build and
 * the app name.
 *
 * Every `MANIFEST.MF` on the classpath is read, and the one whose `Main-Class` is the
 * desktop app's entry point is used.
 */

/** `os.arch` system property, falling back to "?". */
fun getOsArch(): String {
    val value = System.getProperty("os.arch")
    // Null and empty both become "?", so the result is never empty.
    return if (value.isNullOrEmpty()) "?" else value
}

/**
 * Builds the description string from the given [manifests], which default to the ones
 * found on the classpath by [loadManifests].
 */
fun describeVersion(manifests: List<Manifest> = loadManifests()): String {
    // Only a manifest with this exact Main-Class counts; with none, version and build are passed
    // as null.
    val appMainAttrs = manifests
        .firstOrNull { it.mainAttributes.getValue("Main-Class") == "com.garrelia.desktop.MainKt" }
        ?.mainAttributes
    return ReadersClient.ClientInfo.buildUserAgent(
        ReadersClient.ClientInfo.getPlatform(),
        appMainAttrs?.getValue("Implementation-Version"),
        appMainAttrs?.getValue("Implementation-Build"),
        ReadersClient.ClientInfo.getAppName(),
    )
}

// Reads every `META-INF/MANIFEST.MF` on the classpath, skipping unreadable ones;
// any other failure yields an empty list.
private fun loadManifests(): List<Manifest> = try {
    // A failed resource lookup falls to the catch, so describeVersion still builds a string with
    // null version fields.
    Collections.list(ReadersSession::class.java.classLoader.getResources("META-INF/MANIFEST.MF"))
        .mapNotNull { url -> runCatching { url.openStream().use { Manifest(it) } }.getOrNull() }
} catch (e: Throwable) {
    emptyList()
}
