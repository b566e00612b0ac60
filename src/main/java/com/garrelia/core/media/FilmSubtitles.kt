/*
 * Keeps per-film subtitle state under one folder: a JSON map of the chosen source and delay, keyed
 * by a hash of the film name, a JSON subtitle style, and one directory per film for saved subtitle
 * files. Both JSON files are read once at construction and rewritten whole on every change. Read
 * and write failures are swallowed, so a missing or corrupt file yields defaults. findSubtitles
 * merges files beside the video with those stored by saveSubtitle, and loadSubtitle turns one file
 * into a cue track labelled by its language.
 */
package com.garrelia.core.media

import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer.localize
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class FilmSubtitles(private val folder: File) {

    @Serializable
    data class Choice(val source: String? = null, val delay: Double = 0.0)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val chosenFile = File(folder, "chosen.json")
    private val styleFile = File(folder, "style.json")

    /**
     * Any decoding failure, including a missing file, starts from an empty map, so the next
     * setChoice overwrites the old file's content.
     */
    private val choices: MutableMap<String, Choice> = try {
        json.decodeFromString(
            MapSerializer(String.serializer(), Choice.serializer()), chosenFile.readText(),
        ).toMutableMap()
    } catch (_: Throwable) {
        mutableMapOf()
    }

    var style: SubtitleStyle = try {
        json.decodeFromString(SubtitleStyle.serializer(), styleFile.readText())
    } catch (_: Throwable) {
        SubtitleStyle()
    }
        set(value) {
            // The field is set before writing, so the in-memory style holds even when the write
            // fails.
            field = value
            folder.mkdirs()
            try {
                styleFile.writeText(json.encodeToString(SubtitleStyle.serializer(), value))
            } catch (_: Throwable) {
            }
        }

    // Hex of the first 8 bytes of the SHA-256 of the lowercased film name.
    private fun hashKey(film: String): String {
        // Lowercasing gives "Film.mkv" and "film.mkv" one key. The 8 bytes become 16 hex
        // characters, used both as the map key and as the per-film directory name.
        val digest = MessageDigest.getInstance("SHA-256").digest(film.lowercase().toByteArray())
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    private fun keyFile(film: String): File = File(folder, hashKey(film))

    /**
     * An unknown film gets a Choice with a null source and zero delay.
     */
    fun getChoice(film: String): Choice = choices[hashKey(film)] ?: Choice()

    fun setChoice(film: String, choice: Choice) {
        // A film's earlier choice is replaced, not merged, and the whole map is then re-encoded.
        choices[hashKey(film)] = choice
        folder.mkdirs()
        try {
            chosenFile.writeText(
                json.encodeToString(
                    MapSerializer(String.serializer(), Choice.serializer()), choices,
                ),
            )
        } catch (_: Throwable) {
        }
    }

    fun findSubtitles(film: String, videoDir: File?): List<File> {
        val sidecar = sidecarsOf(film, videoDir)
        // The per-film directory may not exist yet, and in that case it contributes no files.
        val local = listSubtitleFiles(keyFile(film))
        // The same episode's files come first, each group by name.
        return SubtitleSorter.sortMatchingFirst(film, sidecar + local, { it.name.lowercase() }, { it.name })
    }

    fun saveSubtitle(bytes: ByteArray, fileName: String, film: String): File {
        // The language is taken from the file name first. The bytes are parsed for detection only
        // when the name has no language, and a parse failure leaves lang null.
        val lang = LanguageNormalizer.extractLanguage(fileName)
            ?: try {
                LanguageNormalizer.detectLanguage(SubtitleParser.parse(bytes, fileName))
            } catch (_: Throwable) {
                null
            }
        val directory = keyFile(film)
        directory.mkdirs()
        // Without a language the given name is kept, with slashes replaced so it stays inside the
        // directory. An existing file with the same name is overwritten.
        val name = lang?.let { LanguageNormalizer.buildName(film, it, fileName) }
            ?: fileName.replace('/', '-')
        val target = File(directory, name)
        target.writeBytes(bytes)
        return target
    }

    fun loadSubtitle(file: File): SubtitleCueTrack? {
        val cues = try {
            SubtitleParser.parse(file.readBytes(), file.name)
        } catch (_: Throwable) {
            return null
        }
        // A file with no cues is treated like an unparseable one.
        if (cues.isEmpty()) return null
        return SubtitleCueTrack(
            id = "file:${file.name}",
            title = labelFor(file.name),
            language = LanguageNormalizer.extractLanguage(file.name),
            given = cues,
        )
    }

    companion object {
        /**
         * The subtitle files in [videoDir] that go with [film]: named after it, so for "Film.mkv"
         * the file "film.en.srt" matches, or naming the same episode under another name. A null
         * videoDir gives none.
         */
        fun sidecarsOf(film: String, videoDir: File?): List<File> {
            // For "Film.mkv" the stem is "film". A name without a dot is used whole.
            val stem = film.substringBeforeLast('.').lowercase()
            return listSubtitleFiles(videoDir).filter { it.name.lowercase().startsWith(stem) || SubtitleSorter.isSameEpisode(film, it.name) }
        }

        fun labelFor(name: String): String {
            val stem = name.substringBeforeLast('.')
            val lang = LanguageNormalizer.extractLanguage(name) ?: return stem
            val language = languageName(lang, AppLocale.locale()) ?: return stem
            // A stem ending in ".forced" adds the localized "(Forced)" after the language name.
            return if (stem.lowercase().endsWith(".forced")) "$language " + localize("(Forced)") else language
        }

        fun languageName(tag: String, locale: Locale): String? {
            val target = Locale.forLanguageTag(tag)
            // Only an English locale gets the fixed Chinese script names, and other scripts fall
            // through to getDisplayName.
            if (locale.language == "en" && target.language == "zh") {
                when (target.script) {
                    "Hans" -> return "Chinese, Simplified"
                    "Hant" -> return "Chinese, Traditional"
                }
            }
            val display = target.getDisplayName(locale)
            // An empty display name, or one that merely repeats the tag, counts as unknown, so
            // labelFor falls back to the stem.
            return display.ifEmpty { null }.takeIf { it != tag }
        }
    }
}

private fun listSubtitleFiles(directory: File?): List<File> {
    // A null directory, or one that cannot be listed, gives an empty list.
    val files = directory?.listFiles() ?: return emptyList()
    return files.filter {
        it.isFile && it.extension.lowercase() in SubtitleParser.textFormats
    }
}
