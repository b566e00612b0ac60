/*
 * Resolves a FontFace to a Compose FontFamily by trying an installed system family, then TTF files
 * saved under the app data directory, then a generic family. Each face's result is cached in
 * fontFamilyCache. downloadFontsIfMissing fetches the family's stylesheet from Google Fonts on the
 * IO dispatcher and saves each referenced font as normal-<weight>.ttf. It then, on Main, drops the
 * cached entry and bumps version, so Compose code reading version asks for the family again and
 * finds the new files.
 */
package com.garrelia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import com.garrelia.core.model.FontFace
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object FontLoader {
    /**
     * getOrPut treats a null value as absent, so faces that resolve to no family are recomputed on
     * every call instead of being cached.
     */
    private val fontFamilyCache: MutableMap<FontFace, FontFamily?> = mutableMapOf()
    private val versionState: MutableState<Int> = mutableStateOf(0)

    // Incremented after a download attempt so observers reload their fonts.
    var version: Int
        get() = versionState.value
        private set(value) {
            versionState.value = value
        }

    private fun writingFontDir(): File = File(File(AppDirectories.dataDir, "fonts"), "writing")

    private fun findFontFiles(fontFamily: FontFace): List<File> {
        val familyName = fontFamily.webFontName() ?: return emptyList()
        return File(writingFontDir(), familyName).listFiles()
            ?.filter { it.extension == "ttf" }
            ?.sortedWith(compareBy { it.name })
            .orEmpty()
    }

    fun isFontAvailable(fontFamily: FontFace): Boolean {
        // A face with no web font name relies only on a generic family, so it counts as available.
        val familyName = fontFamily.webFontName() ?: return true
        return familyName in SystemFonts.familyNames || findFontFiles(fontFamily).isNotEmpty()
    }

    fun getFontFamily(fontFamily: FontFace): FontFamily = fontFamilyCache.getOrPut(fontFamily) {
        val familyName = fontFamily.webFontName()
        when {
            familyName == null -> null
            familyName in SystemFonts.familyNames -> SystemFonts.toFontFamily(familyName)
            else -> findFontFiles(fontFamily).takeIf { it.isNotEmpty() }?.let { files ->
                runCatching {
                    FontFamily(files.map { file ->
                        // Files are named "<style>-<weight>.ttf"
                        val weight = file.nameWithoutExtension.substringAfter('-').toIntOrNull()
                        Font(file = file, weight = FontWeight(weight?.coerceIn(1, 1000) ?: 400))
                    })
                }.getOrNull()
            }
        }
    } ?: genericFontFamily(fontFamily)

    fun genericFontFamily(fontFamily: FontFace): FontFamily = when (fontFamily) {
        FontFace.system -> FontFamily.SansSerif
        FontFace.serif -> FontFamily.Serif
        FontFace.handwriting -> FontFamily.Cursive
        FontFace.rounded -> FontFamily.SansSerif
        FontFace.marker -> FontFamily.Cursive
        FontFace.typewriter -> FontFamily.Monospace
    }

    fun downloadFontsIfMissing(fontFamily: FontFace, scope: CoroutineScope) {
        val familyName = fontFamily.webFontName() ?: return
        // Setting the garrelia.offline system property turns off all downloads.
        if (isFontAvailable(fontFamily) || System.getProperty("garrelia.offline") != null) return
        scope.launch(Dispatchers.IO) {
            runCatching {
                val client = OkHttpClient()
                val css = client.newCall(
                    buildRequest("https://fonts.googleapis.com/css2?family=${URLEncoder.encode(familyName, "UTF-8")}:wght@400;700")
                ).execute().use { it.body?.string() } ?: return@runCatching
                val dir = File(writingFontDir(), familyName).apply { mkdirs() }
                // Each @font-face block supplies one weight and URL; blocks without a URL are
                // skipped and files already on disk are not fetched again.
                Regex("""@font-face\s*\{([^}]*)\}""").findAll(css).map { it.groupValues[1] }.forEach { block ->
                    val weight = Regex("""font-weight:\s*(\d+)""").find(block)?.groupValues?.get(1) ?: "400"
                    val url = Regex("""url\(([^)]+)\)""").find(block)?.groupValues?.get(1)?.trim('\'', '"') ?: return@forEach
                    val target = File(dir, "normal-$weight.ttf")
                    if (!target.exists()) {
                        client.newCall(buildRequest(url)).execute().use { response ->
                            if (response.isSuccessful) {
                                // An interrupted download keeps its .part extension, which
                                // findFontFiles ignores because it only lists .ttf files.
                                val part = File("${target.path}.part")
                                response.body!!.byteStream().use { input -> part.outputStream().use { output -> input.copyTo(output) } }
                                part.renameTo(target)
                            }
                        }
                    }
                }
            }
            // Runs whether the download succeeded or not, since runCatching swallows errors; the
            // cache and version are changed on the Main dispatcher.
            withContext(Dispatchers.Main) {
                fontFamilyCache.remove(fontFamily)
                version++
            }
        }
    }

    private fun buildRequest(url: String) = Request.Builder().url(url)
        .header("User-Agent", "Mozilla/4.0 (GarreLia)")
        .build()
}
