/*
 * Reads and writes M3U playlist text. parse goes through the lines in order and keeps the latest
 * #EXTINF data, which it attaches to the next non-comment line; that line becomes the entry's
 * path, and #PLAYLIST sets the name. serialize writes the reverse form. PlaylistEntry derives
 * display names from its path by percent-decoding it.
 */
package com.garrelia.core.media

import java.net.URI
import java.net.URLDecoder

/**
 * Парсинг/сериализация M3U-плейлистов.
 */
object M3uPlaylistCodec {

    /**
     * Запись плейлиста: [path] — файл (абсолютный или относительный), [title]/[artist]/[duration]
     * — опциональные данные строки #EXTINF.
     */
    data class PlaylistEntry(
        val path: String,
        val title: String?,
        val artist: String?,
        val duration: Double?,
    ) {
        val fileName: String
            get() {
                val normalized = path.replace('\\', '/')
                val uri = runCatching { URI(normalized) }.getOrNull()
                val urlPath = if (uri != null && (uri.scheme?.length ?: 0) > 1) uri.path ?: normalized else normalized
                // Сначала раскодируем весь путь, потом берём последний непустой сегмент.
                val decoded = decodeSafely(urlPath)
                // Trailing slashes are skipped, so "dir/" gives "dir".
                return decoded.split('/').lastOrNull { it.isNotEmpty() } ?: decoded
            }

        /** Каталоги пути: ближайший к файлу каталог первый. */
        val parentDirectories: List<String>
            get() = path.replace('\\', '/')
                .split('/').filter { it.isNotEmpty() }
                .dropLast(1).reversed().map(::decodeSafely)

        /** URL/пути/имена файлов несут %-кодировку (%20 и т.п.) — показываем раскодированно. */
        private fun decodeSafely(s: String): String =
            if (s.contains('%')) runCatching {
                // The plus sign is escaped first so that URLDecoder keeps it instead of turning it
                // into a space. Malformed escapes return the input unchanged.
                URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
            }.getOrDefault(s) else s

        override fun toString(): String =
            "Entry(path=$path, title=$title, artist=$artist, duration=$duration)"
    }

    data class ParsedPlaylist(val name: String?, val entries: List<PlaylistEntry>) {
        override fun toString(): String = "Read(name=$name, entries=$entries)"
    }

    fun parse(content: String): ParsedPlaylist {
        var name: String? = null
        val entries = ArrayList<PlaylistEntry>()
        var pending: Triple<String?, String?, Double?>? = null
        for (raw in content.split('\n', '\r')) {
            val line = raw.trim().trim('\uFEFF').trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#PLAYLIST:") -> name = line.removePrefix("#PLAYLIST:").trim()
                line.startsWith("#EXTINF:") -> {
                    val body = line.removePrefix("#EXTINF:")
                    val commaIndex = body.indexOf(',')
                    val head = if (commaIndex >= 0) body.substring(0, commaIndex) else body
                    // The duration is the first space-separated token before the comma. "-1", zero
                    // or non-numbers give null. "#EXTINF:123 x=y,A - B" gives 123.0, artist "A"
                    // and title "B".
                    val duration = head.split(' ').firstOrNull()?.toDoubleOrNull()
                        ?.takeIf { it > 0 }
                    val info = if (commaIndex >= 0) body.substring(commaIndex + 1).trim() else ""
                    pending = if (" - " in info) {
                        val separator = info.indexOf(" - ")
                        Triple(
                            info.substring(separator + " - ".length),
                            info.substring(0, separator),
                            duration,
                        )
                    } else Triple(info.ifEmpty { null }, null, duration)
                }
                !line.startsWith("#") -> {
                    entries += PlaylistEntry(line, pending?.first, pending?.second, pending?.third)
                    // Clearing limits #EXTINF data to a single path, and a path without it gets
                    // null metadata. A second #EXTINF before a path replaces the first.
                    pending = null
                }
            }
        }
        return ParsedPlaylist(name, entries)
    }

    fun serialize(name: String, entries: List<PlaylistEntry>): String {
        val lines = StringBuilder("#EXTM3U\n#PLAYLIST:${name.replace("\n", " ")}\n")
        for (entry in entries) {
            // The result has the form "Artist - Title", which parse splits back at the first " -
            // ". A missing part is dropped.
            val label = listOfNotNull(entry.artist, entry.title).filter { it.isNotEmpty() }.joinToString(" - ")
            // Durations are rounded to whole seconds. A missing one is written as -1, which parse
            // reads back as null.
            val length = entry.duration?.let { Math.round(it).toString() } ?: "-1"
            lines.append("#EXTINF:$length,${label.replace("\n", " ")}\n")
            lines.append("${entry.path}\n")
        }
        return lines.toString()
    }
}
