package com.garrelia.desktop

import com.garrelia.core.store.CacheStore.CacheCategory
import com.garrelia.core.store.CacheStore.CacheItem
import com.garrelia.core.voices.VoiceCatalog
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DesktopFooter {
    private val cacheCategories: List<CacheCategory>

    private fun formatTimestamp(millis: Long): String =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(millis))

    // Categories with a matching registered model remove it through its owner; anything
    // else is deleted from the cache store, with failures ignored.
    suspend fun removeContent(controller: LibraryController, item: CacheItem, category: CacheCategory) {
        // Handled by the engine itself; the item's own file is never passed to the store.
        if (category == CacheCategory.readingEngine) {
            ReaderHolder.engine.skipInstall()
            controller.bumpRevision()
            return
        }
        if (category == CacheCategory.voices) {
            // The first model whose name equals the file name wins; with no match, control falls
            // through to the store delete below.
            val voice = VoiceCatalog.models
                .firstOrNull { it.name == item.file.name }
            if (voice != null) {
                controller.voicesCenter.removeVoice(voice)
                return
            }
        }
        if (category == CacheCategory.translationModels) {
            val model = controller.readAloudController.translationModels
                .firstOrNull { it.name == item.file.name }
            if (model != null) {
                controller.readAloudController.removeTranslationModel(model)
                return
            }
        }
        if (category == CacheCategory.hearingModels) {
            val model = controller.highlightController.hearingModels
                .firstOrNull { it.name == item.file.name }
            if (model != null) {
                controller.highlightController.removeHearingModel(model)
                return
            }
        }
        if (category == CacheCategory.readingHelperModel) {
            // Always returns here, even when the file matches no known model.
            withContext(Dispatchers.IO) { controller.assistantController.removeModel(item.file) }
            controller.bumpRevision()
            return
        }
        // Also reached by voice, translation or hearing items matching no registered model; the
        // revision is bumped even when the delete throws.
        withContext(Dispatchers.IO) {
            runCatching { createLibraryStore(controller).deleteItem(item, category) }
        }
        controller.bumpRevision()
    }

}
