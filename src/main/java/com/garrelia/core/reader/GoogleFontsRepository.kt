package com.garrelia.core.reader

import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.EasierReading.Family
import com.garrelia.core.reader.EasierReading.Family.FontSource
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Google Fonts catalogue (fetched through the Google Fonts API and cached in `webfonts.json`) and the
 * download of families into temporary folders, handed to [importFiles] for import.
 */
class GoogleFontsRepository(
    private val cacheDir: File,
    private val stagingDir: File,
    private val httpClient: OkHttpClient,
    private val apiKey: String = "YOUR_GOOGLE_FONTS_API_KEY",
    private val packageName: String = "com.garrelia.app",
    private val listUrl: String = "https://www.googleapis.com/webfonts/v1/webfonts",
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val importFiles: (List<File>) -> List<String>
) {

    /** The cached Google Fonts index, once refreshed. */
    @Volatile
    var fonts: List<FontEntry> = emptyList()
        private set

    @Volatile
    private var refreshing = false

    /** Completed when the most recently started network refresh ends. */
    @Volatile
    private var refreshDone: CompletableDeferred<Unit>? = null

    /** The message of the last failed refresh, recorded while no list is loaded. */
    @Volatile
    var error: String? = null
        private set

    /** The Google Fonts families currently being downloaded to import or preview. */
    @Volatile
    var fetchingFamilies: Set<String> = emptySet()
        private set

    private var changeListener: () -> Unit = {}

    fun setChangeListener(listener: () -> Unit) {
        changeListener = listener
    }

    private val indexFile: File get() = File(cacheDir, "webfonts.json")

    /**
     * Refreshes the Google Fonts index. Unless forced, an empty list is first filled from the cached
     * index, which is served as is while under a day old; otherwise the list is fetched from the
     * network. A fetch failure keeps any already-loaded list; with none loaded it records [error].
     */
    suspend fun refreshFontList(force: Boolean = false) {
        if (!force && fonts.isEmpty()) {
            val cached = withContext(Dispatchers.IO) {
                // A missing or unparseable cache file yields null and falls through to the network
                // fetch.
                runCatching { FontCatalog.parseFamilies(indexFile.readText()) }.getOrNull()
            }
            if (cached != null) {
                fonts = cached
                changeListener()
                // The cached index is served without a network fetch while its file is under
                // 86,400,000 ms (24 hours) old by the injected clock.
                if (clock() - indexFile.lastModified() < 86_400_000L) return
            }
        }
        // A call made while a fetch is running returns at once without waiting for that fetch's
        // result.
        if (refreshing) return
        refreshing = true
        val done = CompletableDeferred<Unit>().also { refreshDone = it }
        changeListener()
        try {
            val data = withContext(Dispatchers.IO) {
                httpClient.newCall(FontCatalog.buildRequest(apiKey, packageName, listUrl)).execute().use { response ->
                    if (!response.isSuccessful) {
                        // This is caught below and becomes the error only when no list is loaded.
                        throw IllegalStateException(Localizer.localize("Google Fonts answered with an error (HTTP %1\$@).", response.code))
                    }
                    response.body?.string().orEmpty()
                }
            }
            // Parsing happens before the cache write, so an unparseable response throws into the
            // catch and the previous cached file is left in place.
            fonts = FontCatalog.parseFamilies(data)
            // A successful fetch clears any error left from an earlier failure.
            error = null
            withContext(Dispatchers.IO) {
                runCatching {
                    cacheDir.mkdirs()
                    indexFile.writeText(data)
                    // The timestamp comes from the injected clock rather than the filesystem, so
                    // the freshness check compares values from the same source.
                    indexFile.setLastModified(clock())
                }
            }
        } catch (e: Exception) {
            // Keep whatever is loaded; with nothing to show, record the error.
            // `%1\$@` is the underlying error message.
            if (fonts.isEmpty()) {
                error = Localizer.localize(
                    "Google Fonts could not be reached: %1\$@",
                    ErrorMessages.messageOf(e)
                )
            }
        } finally {
            refreshing = false
            done.complete(Unit)
            // Listeners are notified both when a refresh starts and when it ends, so refreshing
            // can be shown while it runs.
            changeListener()
        }
    }

    /** The cached `google/<family>` folder for [font]. */
    suspend fun downloadFontArchive(font: FontEntry): File =
        withContext(Dispatchers.IO) { File(File(cacheDir, "google"), font.folderName) }

    @Throws(Exception::class)
    suspend fun resolveFontFiles(family: Family): List<String> {
        when (val source = family.source) {
            FontSource.GoogleFonts -> {
                // The index is needed to look the family up; if this refresh fails, its recorded
                // error becomes the thrown message below.
                if (fonts.isEmpty()) {
                    refreshFontList()
                    refreshDone?.await()
                }
            }
            is FontSource.Files -> return downloadTemporarily(family.name) { dir ->
                saveFontVariants(source, family, dir)
            }
        }
        // Names match case-insensitively, and the first match wins.
        val font = fonts.firstOrNull { it.name.equals(family.name, true) }
            ?: throw IllegalStateException(
                error ?: Localizer.localize("%1\$@ was not found on Google Fonts.", family.name)
            )
        return downloadFontFiles(font)
    }

    /** Downloads [font] to a temporary folder and returns the imported local paths. */
    suspend fun downloadFontFiles(font: FontEntry): List<String> = downloadTemporarily(font.name) { dir ->
        saveFamilyFiles(font, dir)
    }

    private suspend fun downloadTemporarily(
        name: String,
        downloadFiles: (File) -> List<File>
    ): List<String> {
        fetchingFamilies = fetchingFamilies + name
        changeListener()
        // A random folder name keeps concurrent downloads, even of the same family, from writing
        // into the same folder.
        val temporary = File(stagingDir, "google-fonts-${UUID.randomUUID()}")
        return try {
            withContext(Dispatchers.IO) {
                temporary.mkdirs()
                importFiles(downloadFiles(temporary))

            }
        } finally {
            // The staging folder is deleted whether the import succeeded or threw, so importFiles
            // must finish with the files before returning.
            withContext(Dispatchers.IO) { temporary.deleteRecursively() }
            fetchingFamilies = fetchingFamilies - name
            changeListener()
        }
    }

    /**
     * Downloads each of [source]'s URLs into [folder], named from the URL's last path segment,
     * returning the written files.
     */
    private fun saveFontVariants(source: FontSource.Files, family: Family, folder: File): List<File> {
        val written = mutableListOf<File>()
        for (url in source.urls) {
            // The query is dropped and the last path segment is kept, for example
            // "a/b/Foo-Bold.ttf?v=2" becomes "Foo-Bold.ttf".
            val file = File(folder, url.substringBefore('?').substringAfterLast('/'))
            downloadToFile(url, file) { status -> variantErrorMessage(family, status) }
            written += file
        }
        return written
    }

    /**
     * Downloads the files listed for [font] into [directory], returning the written files; throws when
     * the family lists none.
     */
    private fun saveFamilyFiles(font: FontEntry, directory: File): List<File> {
        val written = mutableListOf<File>()
        for ((variant, url) in font.files) {
            val destination = File(directory, font.fileName(variant, url))
            downloadToFile(url, destination) { status -> familyErrorMessage(font, status) }

            written += destination
        }
        if (written.isEmpty()) {
            throw IllegalStateException(Localizer.localize("%1\$@ has no files to import.", font.name))
        }
        return written
    }

    /** Downloads [url] to [destination], throwing [errorOf]'s message for the HTTP status when no body arrived. */
    private fun downloadToFile(url: String, destination: File, errorOf: (Int) -> String) {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = if (response.isSuccessful) response.body?.bytes() else null
            // An empty body counts as a failure, so errorOf may be given a successful status such
            // as 200.
            if (body == null || body.isEmpty()) {
                throw IllegalStateException(errorOf(response.code))
            }
            destination.writeBytes(body)
        }
    }

    private fun variantErrorMessage(family: Family, status: Int): String =
        Localizer.localize("%1\$@ could not be fetched (HTTP %2\$@).", family.name, status)

    private fun familyErrorMessage(font: FontEntry, status: Int): String =
        Localizer.localize("%1\$@ could not be fetched from Google Fonts (HTTP %2\$@).", font.name, status)

    companion object ErrorMessages {
        /** A readable description of [error]: its message, or its class name when the message is blank. */
        fun messageOf(error: Throwable): String = error.message?.takeIf { it.isNotBlank() } ?: error::class.java.simpleName
    }
}
