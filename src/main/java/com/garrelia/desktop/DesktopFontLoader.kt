package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import com.garrelia.core.reader.FontEntry
import com.garrelia.core.reader.GoogleFontsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Desktop 側のカスタムフォント解決クラス。
 *
 * Google Fonts からの任意フォント取得と Compose Desktop の FontFamily ロード、
 * 発行番号管理を担う。
 */
class DesktopFontLoader(controller: LibraryController) {

    /** 状態を伝播させるための発行番号。 */
    var version by mutableIntStateOf(0)
        /**
         * Only this class can change version; it is Compose snapshot state, so composables that
         * read it recompose after each increment.
         */
        private set

    /** Google Fonts の取得を担うリポジトリ。 */
    val downloader: GoogleFontsRepository = GoogleFontsRepository(
        cacheDir = File(AppDirectories.dataDir, "caches/GoogleFonts"),
        stagingDir = File(AppDirectories.dataDir, "tmp"),
        httpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build(),
        importFiles = { files -> mapFontRequests(controller, files) },
    )

    /** ロード済み FontFamily のキャッシュ。 */
    private val families = LinkedHashMap<String, FontFamily?>()

    /**
     * The listener is set during construction, so each change the repository reports after that
     * raises version by one.
     */
    init {
        // Repository の状態変化を version 更新のトリガにする。
        downloader.setChangeListener {
            bumpVersion()
        }
    }

    /** repository から渡された request 列を controller 経由で変換する。 */
    private fun mapFontRequests(
        controller: LibraryController,
        files: List<File>,
    ): List<String> {
        // The repository passes its downloaded files here, and the bookmark store's family names
        // are returned unchanged.
        return controller.bookmarkStore.importFamilyNames(files)
    }

    private fun bumpVersion() {
        version += 1
    }

    /**
     * FontEntry に対応する FontFamily をロードする。
     * 内部で DL → Font ロード を行い、結果（失敗時の null を含む）をキャッシュする。
     */
    suspend fun loadFamily(entry: FontEntry): FontFamily? {
        val key = entry.name
        // This checks whether the key is present rather than whether the value is null, so a
        // cached null from a failed load is returned without downloading again.
        if (key in families) return families[key]
        val archive = downloader.downloadFontArchive(entry)
        val family = withContext(Dispatchers.IO) {
            // A missing archive or a Font construction failure caught by runCatching both give
            // null, which is cached like a success.
            archive?.let { runCatching { FontFamily(Font(it)) }.getOrNull() }
        }
        // The key is the entry name, so entries with the same name share one result.
        families[key] = family
        return family
    }
}
