package com.garrelia.core.media

import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * A parsed NFO — the metadata Emby / Kodi keep beside a media file.
 *
 * Both formats are small XML documents sharing one shape (`<tag>value</tag>` children at a
 * fixed depth), so a single streaming reader covers every kind. Each field is read
 * independently; the first value found wins for single-valued fields.
 */
data class MediaNFO(
    /** Lower-cased root element name, e.g. `movie`, `tvshow`, `album`. */
    val kind: String,
    val title: String?,
    val originalTitle: String?,
    val plot: String?,
    val runtimeMinutes: Int?,
    val genres: List<String>,
    val studios: List<String>,
    /** Values of the `<director>` elements. */
    val directors: List<String>,
    /** Values of the `<credits>` and `<writer>` elements. */
    val writers: List<String>,
    val cast: List<CastMember>,
    /** Provider ids keyed by scheme, e.g. `imdb`, `tmdb`, `tvdb`, `musicbrainz`. */
    val identifiers: Map<String, String>,
    /** Episode placement from `<season>` / `<episode>`. */
    val season: Int?,
    val episode: Int?,
    val aired: String?,
    val premiered: String?,
    /** Content rating (`mpaa` / `certification`) — e.g. `PG-13`, `TV-MA`. */
    val ageRating: String?,
    /** Rating from `<rating>` or `<ratings><rating><value>`. */
    val rating: Double?,
    /** Artist(s) from `<artist>` / `<albumartist>`, without duplicates. */
    val artists: List<String>,
    /** Value of the `<label>` element. */
    val label: String?,
    /** Year read from the first four characters of `<year>`. */
    val yearTag: Int?,
) {
    /** The explicit year tag, else the year of `premiered`, else of `aired`. */
    val year: Int? get() = yearTag
        ?: listOfNotNull(premiered, aired).firstNotNullOfOrNull { it.take(4).toIntOrNull() }

    companion object {
        /** Parse an NFO document, or null when it can't be parsed or has no root element. */
        fun parse(bytes: ByteArray): MediaNFO? {
            val handler = NfoHandler()
            try {
                val factory = SAXParserFactory.newInstance().apply {
                    isNamespaceAware = false
                    // Never resolve external DTDs or entities while reading a document.
                    runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
                    runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                    runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                }
                factory.newSAXParser().parse(InputSource(ByteArrayInputStream(bytes)), handler)
            } catch (_: Exception) {
                // Any parse failure returns null. Entries collected before the error are
                // discarded.
                return null
            }
            val root = handler.rootTag ?: return null

            // Each `(path, text, attributes)` entry, matched below by its path under the root.
            var title: String? = null
            var originalTitle: String? = null
            var plot: String? = null
            var runtime: Int? = null
            val genres = mutableListOf<String>()
            val studios = mutableListOf<String>()
            val directors = mutableListOf<String>()
            val writers = mutableListOf<String>()
            val identifiers = LinkedHashMap<String, String>()
            var season: Int? = null
            var episode: Int? = null
            var aired: String? = null
            var premiered: String? = null
            var yearTag: Int? = null
            var ageRating: String? = null
            var rating: Double? = null
            val artists = mutableListOf<String>()
            var label: String? = null

            handler.entries.forEach { (path, raw, attrs) ->
                val text = raw.trim()
                // Blank entries are skipped, so container elements such as `<ratings>` or
                // `<actor>` never match.
                if (text.isEmpty() || path.firstOrNull() != root) return@forEach
                // Paths are matched relative to the root. Apart from `ratings/rating/value`, only
                // direct children of the root count.
                val p = path.drop(1)
                when (p) {
                    listOf("title") -> title = title ?: text
                    listOf("originaltitle") -> originalTitle = originalTitle ?: text
                    listOf("plot"), listOf("outline"), listOf("review"), listOf("biography") ->
                        plot = plot ?: text
                    // Leading digits only: `95 min` gives 95. Text not starting with a digit gives
                    // null, so a later `<runtime>` can still fill it.
                    listOf("runtime") -> runtime = runtime ?: text.takeWhile { it.isDigit() }.toIntOrNull()
                    listOf("genre") -> genres += text
                    listOf("studio") -> studios += text
                    listOf("director") -> directors += text
                    listOf("credits"), listOf("writer") -> writers += text
                    listOf("season") -> season = season ?: text.toIntOrNull()
                    listOf("episode") -> episode = episode ?: text.toIntOrNull()
                    listOf("aired") -> aired = aired ?: text
                    listOf("premiered"), listOf("releasedate") -> premiered = premiered ?: text
                    // `2019-05-03` gives 2019.
                    listOf("year") -> yearTag = yearTag ?: text.take(4).toIntOrNull()
                    listOf("mpaa"), listOf("certification") -> ageRating = ageRating ?: text
                    // Shares `rating` with the nested form below. Whichever closes first wins.
                    listOf("rating") -> rating = rating ?: text.toDoubleOrNull()
                    listOf("ratings", "rating", "value") -> rating = rating ?: text.toDoubleOrNull()
                    // Artists keep first-seen order, and duplicates across both tags are dropped.
                    listOf("artist"), listOf("albumartist") -> if (text !in artists) artists += text
                    listOf("label") -> label = label ?: text
                    // Element-style ids: `<uniqueid type="imdb">` / `<musicbrainzalbumid>`.
                    listOf("uniqueid") -> {
                        // A `<uniqueid>` without `type` is stored under `id`. The scheme is
                        // lower-cased and the first value per scheme wins.
                        val scheme = attrs["type"] ?: "id"
                        identifiers.putIfAbsent(scheme.lowercase(), text)
                    }
                    listOf("imdbid"), listOf("imdb_id") -> identifiers.putIfAbsent("imdb", text)
                    listOf("tmdbid") -> identifiers.putIfAbsent("tmdb", text)
                    listOf("tvdbid") -> identifiers.putIfAbsent("tvdb", text)
                    listOf("musicbrainzalbumid"), listOf("musicbrainzreleasegroupid") ->
                        identifiers.putIfAbsent("musicbrainz", text)
                }
            }

            // Actors left without a name are dropped.
            val castMembers = handler.cast.takeIf { it.isNotEmpty() }?.filter { it.name.isNotEmpty() }
                ?: emptyList()

            return MediaNFO(
                kind = root,
                title = title,
                originalTitle = originalTitle,
                plot = plot,
                runtimeMinutes = runtime,
                genres = genres,
                studios = studios,
                directors = directors,
                writers = writers,
                cast = castMembers,
                identifiers = identifiers,
                season = season,
                episode = episode,
                aired = aired,
                premiered = premiered,
                ageRating = ageRating,
                rating = rating,
                artists = artists,
                label = label,
                yearTag = yearTag,
            )
        }
    }

    /** Collects every element with its full tag path, text and attributes, plus `<actor>` entries. */
    private class NfoHandler : DefaultHandler() {
        var rootTag: String? = null
        val entries = mutableListOf<Triple<List<String>, String, Map<String, String>>>()
        val cast = mutableListOf<CastMember>()

        /** Currently open elements: tag, collected text and attributes. */
        private val tagStack = mutableListOf<Triple<String, StringBuilder, Map<String, String>>>()

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
            // Tags and attribute names are lower-cased, so matching below ignores case.
            val tag = qName.lowercase()
            // The first element seen is the root, and its name becomes `kind`.
            if (rootTag == null) rootTag = tag
            val attrs = buildMap {
                for (i in 0 until attributes.length) put(attributes.getQName(i).lowercase(), attributes.getValue(i))
            }
            tagStack.add(Triple(tag, StringBuilder(), attrs))
            // Only an `<actor>` directly under the root opens a cast entry, since the stack holds
            // just the root and this tag.
            if (tag == "actor" && tagStack.size == 2) {
                cast += CastMember(name = "")
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // Text goes only to the innermost open element and may arrive in several chunks. A
            // parent's buffer never holds its children's text.
            tagStack.lastOrNull()?.second?.append(ch, start, length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            val (tag, buffer, attrs) = tagStack.removeLastOrNull() ?: return
            // The element was already popped, so the path runs from the root down to this tag,
            // e.g. `[movie, actor, name]`.
            val path = tagStack.map { it.first } + tag
            // Entries are added on the end tag, so a child comes before its parent and first-wins
            // rules follow closing order.
            entries += Triple(path, buffer.toString(), attrs)

            // `<actor><name>..</name><role>..</role></actor>` — fill in the latest cast member.
            if (path.size == 3 && path[1] == "actor" && cast.isNotEmpty()) {
                val text = buffer.toString().trim()
                if (tag == "name") {
                    // A `<name>` replaces the name even when blank. A blank name leaves the member
                    // to be dropped after parsing.
                    cast[cast.size - 1] = cast.last().copy(name = text)
                }
                // A blank `<role>` keeps any earlier role.
                if (tag == "role" && text.isNotEmpty()) {
                    cast[cast.size - 1] = cast.last().copy(role = text)
                }
            }
        }
    }
}
