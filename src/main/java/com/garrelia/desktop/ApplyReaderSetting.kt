/*
 * Looks up a title for the given family and, only when one is found, passes the aliased
 * default-settings updater a transform that applies EasierReading.withFont with that title to the
 * current reading settings; a null lookup leaves settings untouched.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.EasierReading
import com.garrelia.desktop.BookSettingsUpdater.updateDefaultSettings as applyReadingSettings
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.CoroutineScope

internal class ApplyReaderSetting(
    private val titles: TitleResolver,
    private val family: EasierReading.Family,
    private val appState: AppState,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        titles.lookupTitle(family)?.let { mapper ->
            applyReadingSettings(appState) { applyEasierReadingSetting(mapper, it) }
        }
    }

    private fun applyEasierReadingSetting(
        mapper: String,
        settings: ReadingSettings,
    ): ReadingSettings = EasierReading.withFont(settings, mapper)
}
