/*
 * Adapts the shared top-lists controller for the desktop app and supplies its inputs: the saved
 * API key preference, a country taken from the signed-in user or the default locale, and a server
 * list fetch unless the garrelia.offline property is set. Whenever the controller reports a
 * change, an observable integer is incremented, and every public getter reads that integer before
 * reading controller state, so Compose readers are invalidated together. Covers are resolved
 * through a cover fetcher and kept in an access-ordered image cache. Local-library matches use a
 * matcher rebuilt only when the repository's retryCount changes, and imports write a new local
 * record with its cover into a fresh folder.
 */
package com.garrelia.desktop

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.garrelia.core.home.BookMatcher
import com.garrelia.core.home.CoverFetcher
import com.garrelia.core.home.HomeTopListsController
import com.garrelia.core.home.TopBook
import com.garrelia.core.home.TopList
import com.garrelia.core.home.TopListChoices
import com.garrelia.core.home.TopListFetcher
import com.garrelia.core.home.TopListParser
import com.garrelia.core.home.TopListSource
import com.garrelia.core.model.BookRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * Desktop wrapper around the shared [HomeTopListsController], with a cover store, an image cache
 * and the bridge into local books.
 */
class TopListViewModel(
    private val repo: LibraryController,
    choices: TopListChoices,
    onChoices: (TopListChoices) -> Unit
) {
    /**
     * The value itself is never used; only reading it matters, because onChanged increments it and
     * any snapshot reader of the getters below then re-reads controller state.
     */
    private val refreshTick = mutableIntStateOf(0)
    private val apiKeyPrefName = "nytBooksAPIKey"

    /** The shared top-lists controller. */
    val topLists = HomeTopListsController(
        keptFile = File(AppDirectories.stateDir, "TopLists.json"),
        choices = choices,
        onChoicesChanged = onChoices,
        nytApiKey = { loadApiKey() },
        onNytApiKeySaved = { saveApiKey(it.orEmpty()) },
        profileCountry = { currentUserName() },
        profileEnabled = { hasUserToken() },
        accountCountry = { defaultCountry() },
        fetchTopListBytes = if (System.getProperty("garrelia.offline") != null) {
            // Setting the garrelia.offline system property, to any value, passes no server
            // list fetcher.
            null
        } else {
            {
                repo.navigationState.client.requestBytes(method = "GET", path = "v1/lists/nyt")
            }
        },
        topListFetcher = TopListFetcher { url, token ->
            TopListFetcher.plainGet(url, token)
        },
        onChanged = { bumpRefreshTick() }
    )

    private val coverStore = CoverFetcher(File(AppDirectories.coversDir, "listed")) { folder, name ->
        TopListFetcher.plainGet(folder, name)
    }
    private val imageCache = ImageCache()
    /**
     * Holds the retryCount the matcher was built for, paired with the matcher itself, so the
     * matcher is rebuilt only when that count changes.
     */
    private var cachedBookPair: Pair<Int, BookMatcher>? = null

    // Compose-friendly wrappers so UI observes changes by reading these.
    val lists: List<TopList> get() = run { refreshTick.intValue; topLists.visibleLists }
    val isLoading: Boolean get() = run { refreshTick.intValue; topLists.isRefreshing }

    fun isSelected(source: TopListSource): Boolean = run { refreshTick.intValue; topLists.isSiteEnabled(source) }
    fun describe(source: TopListSource, compact: Boolean): String = run { refreshTick.intValue; if (compact) topLists.getSiteDescription(source) else topLists.getSiteSubtitle(source) }

    /**
     * Returns at once, since the refresh runs in the repository's coroutine scope; when called
     * with no argument it passes false.
     */
    fun setOfflineMode(mode: Boolean = false) {
        repo.scope.launch { topLists.refreshLists(mode) }
    }

    // --- Book matching (reverse lookup into local books) ---

    fun convertBook(book: TopBook): BookRecord? {
        // If the pair is (3, m) and retryCount is still 3, m is reused; once retryCount becomes 4,
        // a new matcher is built over allBooks and replaces the pair.
        val (_, matcher) = cachedBookPair?.takeIf { it.first == repo.retryCount } ?: Pair(repo.retryCount,
            BookMatcher(repo.allBooks)
        ).also { cachedBookPair = it }
        return matcher.findMatch(book)
    }

    suspend fun loadCover(book: TopBook): ImageBitmap? {
        // When normalizeCoverUrl returns null, the raw URL is used as both the cache key and the
        // fetch address.
        val normalised = book.coverURL?.let { TopListParser.normalizeCoverUrl(it) ?: it }
        normalised?.let { key -> imageCache[key]?.let { return it } }
        val bytes = if (normalised != null) coverStore.fetchBytes(normalised) else null
        // The book's own URL is used as the key only if its bytes were fetched; otherwise the
        // store is asked for a cover URL with refresh, and if none is found there is no cover.
        val coverKey = (if (bytes != null) normalised else coverStore.findCoverUrl(book, refresh = true)) ?: return null
        // A second cache check is needed because the fallback URL can differ from the book's own
        // URL.
        imageCache[coverKey]?.let { return it }
        val data = bytes ?: coverStore.fetchBytes(coverKey) ?: return null
        val image = withContext(Dispatchers.Default) {
            // Bytes that fail to decode give null, which is not cached, so a later call tries
            // again.
            runCatching { Image.makeFromEncoded(data).toComposeImageBitmap() }.getOrNull()
        }
        return image?.also { imageCache[coverKey] = it }
    }

    // --- Import ---

    suspend fun importBook(book: TopBook): BookRecord {
        val id = "local-" + UUID.randomUUID().toString()
        // The folder is created even when no cover is found, so an import can leave an empty
        // folder.
        val folder = File(AppDirectories.localDir, id).also { it.mkdirs() }
        val coverData = coverStore.findCoverUrl(book)
            ?.let { u -> coverStore.fetchBytes(TopListParser.normalizeCoverUrl(u) ?: u) }
        // The bytes are always saved as cover.jpg whatever their format, and the record's coverURL
        // becomes that file's URI, or null when there are no bytes.
        val coverPath = coverData?.let { data -> File(folder, "cover.jpg").also { it.writeBytes(data) }.toURI().toString() }
        // An empty author gives an empty authors list, and identifiers holds the link under "url"
        // only when a link exists.
        val record = BookRecord(
            id = id, title = book.title,
            authors = listOfNotNull(book.author.takeIf { it.isNotEmpty() }),
            coverURL = coverPath, updatedAt = System.currentTimeMillis(),
            identifiers = book.link?.let { mapOf("url" to it) }.orEmpty(),
            libraryID = "local:"
        )
        repo.addBook(record)
        return record
    }

    // --- API key ---

    private fun loadApiKey(): String? = repo.readPreference(apiKeyPrefName)
    private fun saveApiKey(key: String) { repo.writePreference(apiKeyPrefName, key) }

    private fun currentUserName(): String? {
        val session = repo.navigationState
        // A country is given only while signed in, and it is passed through normalizeCountry.
        if (!session.isSignedIn) return null
        return session.user?.country?.let { TopListFetcher.normalizeCountry(it) }
    }

    /**
     * The profile option is enabled exactly when the user has a chosenCountry, which does not
     * depend on isSignedIn.
     */
    private fun hasUserToken(): Boolean = repo.navigationState.user?.chosenCountry != null

    private fun defaultCountry(): String = Locale.getDefault().country

    private fun bumpRefreshTick() { refreshTick.intValue++ }
}
