package com.garrelia.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend job that returns the names of the installed font families.
 */
internal class FontSourceFetchJob(private val installer: FontInstaller) {
    /**
     * Returns the installer's set as is, with no filtering or caching.
     */
    suspend fun runSuspend(scope: CoroutineScope): Set<String> = installer.installedFamilies()
}
