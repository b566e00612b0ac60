package com.garrelia.desktop

import com.garrelia.core.assistant.AssistantModels
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFormat
import com.garrelia.core.pdf.UnwatermarkedCopier
import com.garrelia.core.reader.BookCache
import com.garrelia.core.store.CacheStore
import com.garrelia.core.voices.VoiceCatalog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LibraryStorageViews {

    /** What a cached file is, when that can be told from it — so the list can read a book's title
     *  and authors rather than a filename. */
    fun describeFile(
        controller: LibraryController,
        category: CacheStore.CacheCategory,
        file: File,
    ): String? = when (category) {
        CacheStore.CacheCategory.onlinePDFs -> BookCache.readTitle(file)
        // The engine name is lowercased, then its first letter raised, e.g. "ABC" becomes "Abc".
        CacheStore.CacheCategory.voices -> VoiceCatalog.models.firstOrNull { it.name == file.name }?.engine?.name?.lowercase()?.replaceFirstChar { it.uppercase() }
        CacheStore.CacheCategory.translationModels -> controller.readAloudController.installedModels()
            .firstOrNull { it.name == file.name }
            ?.let(controller.readAloudController::displayName)
        CacheStore.CacheCategory.hearingModels -> controller.highlightController.installedModels()
            .firstOrNull { it.name == file.name }
            ?.let { TranslationManager.languageName(it.language) }
        CacheStore.CacheCategory.readingHelperModel -> AssistantModels.readModelName(file)
        CacheStore.CacheCategory.unwatermarked -> {
            val books = controller.allBooks
                .filter { b -> b.files.any { it.format == BookFormat.pdf } }
                .map { it.key to it.title }
            // Only this file's name is matched, against PDF books given as key and title pairs;
            // with no match the lookup gives null.
            UnwatermarkedCopier.matchTitles(listOf(file.name), books)[file.name]
        }
        CacheStore.CacheCategory.readAlong -> Localizer.localize("A book and its audiobook")
        // Only TopLists.json gets a label; other files here give null.
        CacheStore.CacheCategory.otherCaches ->
            if (file.name == "TopLists.json") Localizer.localize("Home's lists") else null
        CacheStore.CacheCategory.localLibrary -> {
            // Matched by book id equal to the file name. The result is "Title — A, B", or the
            // title alone when there are no authors. This category never yields null, since
            // unmatched files still get a label.
            controller.recentBooks.firstOrNull { it.id == file.name }?.let {
                if (it.authors.isEmpty()) it.title else "${it.title} — ${it.authors.joinToString(", ")}"
            } ?: if (file.name == "local.json") Localizer.localize("The library's list of its books")
            else Localizer.localize("Not a book of your libraries")
        }
        else -> null
    }

    /** Empties one category: models and voices through their own managers, then the files
     *  through the cache store. */
    suspend fun clearCategory(controller: LibraryController, category: CacheStore.CacheCategory) {
        // The reading engine is not a folder: it is released through its holder.
        if (category == CacheStore.CacheCategory.readingEngine) {
            ReaderHolder.engine().release()
            controller.bumpRevision()
            return
        }
        // Voices and models are removed through their own managers.
        if (category == CacheStore.CacheCategory.voices) {
            // These three branches don't return, so the store clear below also runs for their
            // categories.
            for (v in VoiceCatalog.models) controller.voicesCenter.delete(v)
        }
        if (category == CacheStore.CacheCategory.translationModels) {
            for (m in controller.readAloudController.installedModels()) controller.readAloudController.delete(m)
        }
        if (category == CacheStore.CacheCategory.hearingModels) {
            for (m in controller.highlightController.installedModels()) controller.highlightController.delete(m)
        }
        if (category == CacheStore.CacheCategory.readingHelperModel) {
            // Returns before the store clear, so this category's files go only through
            // clearDownloads.
            controller.assistantController.clearDownloads()
            controller.bumpRevision()
            return
        }
        // The store's files are cleared on the IO dispatcher; a failure there is ignored.
        withContext(Dispatchers.IO) { runCatching { createLibraryStore(controller).clearCategory(category) } }
        controller.bumpRevision()
    }

}
