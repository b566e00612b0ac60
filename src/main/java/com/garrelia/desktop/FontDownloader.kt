package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.ReaderFontFamily
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fonts fetched from Google Fonts are stored as TTF files on disk, one folder
 * per family. They are offered as `@font-face` rules for the reader's CSS and
 * as a Compose `FontFamily`.
 */
class FontDownloader(
    /** Where `.ttf` files are kept, one subfolder per family. */
    private val cacheDir: File,
    private val scope: CoroutineScope,
) {
    /** Download state per family: in progress or failed. */
    val states: SnapshotStateMap<ReaderFontFamily, FontDownloadState> = mutableStateMapOf()

    /** A number that increments whenever a download succeeds. */
    var progress by mutableIntStateOf(0)
        private set

    private val client: OkHttpClient by lazy { createClient() }

    /** Compose font families are built from files on disk; cache after the first build. */
    private val fontCache = mutableMapOf<ReaderFontFamily, FontFamily?>()

    // region: the reader's font stylesheet

    /** The CSS that registers a family's `@font-face` rules, with URLs from [fileToUrl]. */
    fun buildCss(font: ReaderFontFamily, fileToUrl: (File) -> String): String {
        if (!font.hasWebFontName) return ""
        return listFaces(font).joinToString("\n") { faceToCss(font, fileToUrl, it) }
    }

    /** Whether a family is usable: always without a web font, else once its faces are on disk. */
    fun hasFaces(font: ReaderFontFamily): Boolean =
        !font.hasWebFontName || listFaces(font).isNotEmpty()

    /** The distinct weights of a family's upright faces on disk, sorted. */
    fun getWeights(font: ReaderFontFamily): List<Int> {
        if (!font.hasWebFontName) return emptyList()
        // Weights that exist only as italic are left out.
        return listFaces(font).filter { it.style == "normal" }.map { it.weight }.distinct().sorted()
    }

    // endregion

    // region: downloading

    /**
     * Fetches a family from Google Fonts. Instant for everything else.
     */
    fun download(font: ReaderFontFamily, onDone: (Boolean) -> Unit = {}) {
        val family = font.webFontName
        if (family == null) {
            onDone(true)
            return
        }
        // Only an active download blocks a repeat. A failed family can be retried.
        if (states[font] is FontDownloadState.Downloading) return
        // This is set before launching, so a second call made before the coroutine starts is
        // ignored.
        states[font] = FontDownloadState.Downloading(0.0)

        scope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { fetchFont(family, font) }
            }
            result.onSuccess {
                states.remove(font)
                // This drops the family built before these files existed, so the next
                // `getFontFamily` reads the new faces.
                fontCache.remove(font)
                // Observers can key on this to rebuild CSS and font families after any successful
                // download.
                progress++
            }.onFailure { error ->
                states[font] = FontDownloadState.Failed(error.message ?: Localizer.localize("Not downloaded"))
            }
            onDone(result.isSuccess)
        }
    }

    private suspend fun fetchFont(family: String, font: ReaderFontFamily) {
        // Spaces become "+", for example "Noto Serif" becomes "Noto+Serif", which the css2
        // endpoint reads as a space.
        val encoded = URLEncoder.encode(family, "UTF-8")
        // Ask for italic and bold faces first, then fall back to simpler requests.
        val requests = listOf(
            "$encoded:ital,wght@0,400;0,700;1,400;1,700",
            "$encoded:wght@400;700",
            encoded,
        )
        var css: String? = null
        for (request in requests) {
            client.newCall(buildRequest("https://fonts.googleapis.com/css2?family=$request"))
                .execute().use { response ->
                    if (!response.isSuccessful) return@use
                    css = response.body?.string()
                }
            // A response that failed or has no @font-face rules moves on to the next, simpler
            // request. If the last one also lacks rules, `blocks` ends up empty and the check
            // below decides.
            if (css?.contains("@font-face") == true) break
        }
        val fontCss = css
            ?: throw IllegalStateException(Localizer.localize("%1$@ was not found on Google Fonts.", family))

        // One @font-face per file. Pick them apart block by block so a missing
        // property never misaligns the rest of the sheet.
        val blocks = Regex("@font-face\\s*\\{([^}]*)\\}").findAll(fontCss)
            .map { it.groupValues[1] }
            .toList()

        val dir = fileFor(font)
        dir.mkdirs()
        var completed = 0
        for (block in blocks) {
            val style = Regex("font-style:\\s*(\\w+)").find(block)?.groupValues?.get(1) ?: "normal"
            val weight = Regex("font-weight:\\s*(\\d+)").find(block)?.groupValues?.get(1)?.toIntOrNull()
                ?: 400
            val rawUrl = Regex("url\\(([^)]+)\\)").find(block)?.groupValues?.get(1) ?: continue
            // Strip quotes around the URL.
            val url = rawUrl.trim('\'', '"')

            // This name must match what `listFaces` parses. A later block with the same style and
            // weight reuses the first file and is not fetched again.
            val target = File(dir, "$style-$weight.ttf")
            if (!target.exists()) {
                // Download to a temp file, move into place only once the whole
                // file is here. A killed download never leaves a truncated face.
                client.newCall(buildRequest(url)).execute().use { fileResponse ->
                    if (!fileResponse.isSuccessful) {
                        throw IllegalStateException(
                            Localizer.localize("%1$@ could not be fetched from Google Fonts (HTTP %2$@).", family, fileResponse.code),
                        )
                    }
                    // The temp file sits next to the target, so the rename stays within one
                    // folder.
                    val temp = File(target.path + ".part")
                    fileResponse.body!!.byteStream().use { body ->
                        temp.outputStream().use { body.copyTo(it) }
                    }
                    temp.renameTo(target)
                }
            }
            completed++
            val fraction = completed.toDouble() / blocks.size
            // `states` is snapshot state read by the UI, so it is written on Main, not on the IO
            // thread.
            withContext(Dispatchers.Main) {
                states[font] = FontDownloadState.Downloading(fraction)
            }
        }

        // This passes if any face is on disk, including faces kept from an earlier download, even
        // when this sheet gave none.
        if (listFaces(font).isEmpty()) {
            throw IllegalStateException(Localizer.localize("%1$@ was not found on Google Fonts.", family))
        }
    }

    // endregion

    // region: where the faces live

    /** The face files on disk are named "<style>-<weight>.ttf". */
    private data class Face(val style: String, val weight: Int, val file: File)

    private fun buildRequest(url: String): Request =
        Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/4.0 (GarreLia)")
            .build()

    private fun fileFor(font: ReaderFontFamily): File =
        File(cacheDir, font.name)

    private fun listFaces(font: ReaderFontFamily): List<Face> {
        val files = fileFor(font).listFiles() ?: return emptyList()
        return files.mapNotNull { file ->
            val parts = file.nameWithoutExtension.split('-')
            // A leftover "normal-400.ttf.part" splits into two parts but has the extension "part",
            // so it is never taken as a face.
            if (parts.size != 2 || file.extension != "ttf") return@mapNotNull null
            // A weight that is not a number is read as 400.
            Face(parts[0], parts[1].toIntOrNull() ?: 400, file)
        }
    }

    // endregion

    // region: Compose font family

    /** The `FontFamily` to draw a font with; null if a downloaded font has no usable faces. */
    fun getFontFamily(font: ReaderFontFamily): FontFamily? {
        if (!font.hasWebFontName) return fallbackFamily(font)
        // `getOrPut` treats a stored null as absent, so a family with no usable faces is rebuilt
        // on every call.
        return fontCache.getOrPut(font) { buildFamily(font) }
    }

    private fun buildFamily(font: ReaderFontFamily): FontFamily? {
        val faces = listFaces(font)
        if (faces.isEmpty()) return null
        // One unreadable file makes the whole family null.
        return runCatching {
            FontFamily(
                faces.map { face ->
                    Font(
                        file = face.file,
                        weight = FontWeight(face.weight.coerceIn(1, 1000)),
                        style = if (face.style == "italic") FontStyle.Italic else FontStyle.Normal,
                    )
                },
            )
        }.getOrNull()
    }

    // endregion

    private fun faceToCss(
        font: ReaderFontFamily,
        fileToUrl: (File) -> String,
        face: Face,
    ): String {
        val url = fileToUrl(face.file)
        return "@font-face { font-family: '${font.cssClass}'; " +
            "font-style: ${face.style}; font-weight: ${face.weight}; " +
            "src: url('$url') format('truetype'); }"
    }

    /** For families without a web font: a matching system font, else generic serif or sans-serif. */
    private fun fallbackFamily(font: ReaderFontFamily): FontFamily {
        val serif = font.usesFallback
        return when (font) {
            ReaderFontFamily.original, ReaderFontFamily.notoSerif, ReaderFontFamily.roboto -> {
                // This takes the first listed name without quotes, for example "'Noto Serif',
                // serif" gives "Noto Serif". `original` always gets the generic family.
                val name = font.cssFamily.orEmpty().substringBefore(',').trim().trim('\'')
                if (font != ReaderFontFamily.original && name in SystemFonts.familyNames) {
                    SystemFonts.toFontFamily(name) ?: systemFallback(serif)
                } else {
                    systemFallback(serif)
                }
            }
            else -> {
                // The first listed name that is installed wins.
                val names = font.cssFamily.orEmpty().split(',').map { it.trim().trim('\'') }
                val match = names.firstOrNull { it in SystemFonts.familyNames }
                if (match != null) SystemFonts.toFontFamily(match) ?: systemFallback(serif)
                else systemFallback(serif)
            }
        }
    }

    private fun systemFallback(serif: Boolean): FontFamily =
        if (serif) FontFamily.Serif else FontFamily.SansSerif

    sealed class FontDownloadState {
        data class Downloading(val fraction: Double) : FontDownloadState()
        data class Failed(val reason: String) : FontDownloadState()
    }

    companion object {
        private fun createClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }
    }
}
