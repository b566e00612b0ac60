/*
 * Looks up a title for the family and, only if one is found, hands the stage callback a transform
 * that copies the settings with customFont set to that title, keeping every other field; a null
 * lookup never calls stage.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.EasierReading
import com.garrelia.core.reader.ReadingSettings
import kotlinx.coroutines.CoroutineScope

internal class ApplyTitleSetting(
    private val titles: TitleResolver,
    private val family: EasierReading.Family,
    private val stage: ((ReadingSettings) -> ReadingSettings) -> Unit,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        titles.lookupTitle(family)?.let { mapper ->
            stage { withStringSetting(mapper, it) }
        }
    }

    private fun withStringSetting(
        mapper: String,
        settings: ReadingSettings,
    ): ReadingSettings = settings.copy(customFont = mapper)
}
