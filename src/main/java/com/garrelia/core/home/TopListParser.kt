/*
 * Turns fetched chart and feed bodies into TopList values made of TopBook entries, with one public
 * parse function per source: JSON byte arrays, HTML pages and RSS XML. JSON parsers go through
 * parseObject and the null-tolerant obj/str/int/objList accessors. HTML and RSS parsers pull
 * fields out with regular expressions through matchGroups and firstGroup, then clean the text with
 * stripHtml, stripCdata or decodeHtmlEntities. Most HTML parsers create books with rank 0 and
 * number them afterwards through takeRanked. The others rank books by position in the source or by
 * a number read from the page. When nothing usable is found, a parser reports it with null or an
 * empty list, and no parser keeps state between calls.
 */
package com.garrelia.core.home

import com.garrelia.core.client.HtmlHelper
import com.garrelia.core.client.WebLoginSupport
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parses HTML, RSS and JSON responses of public book charts and feeds into [TopList] values.
 */
object TopListParser {

    private val json = Json { ignoreUnknownKeys = true }

    // ---- shared text helpers -------------------------------------------------------------------

    private fun decodeHtmlEntities(s: String): String {
        // These typographic entities are replaced before the shared decoder runs, so an escaped
        // "&amp;mdash;" is decoded only once.
        val out = s.replace("&mdash;", "—").replace("&ndash;", "–").replace("&hellip;", "…")
            .replace("&lsquo;", "‘").replace("&rsquo;", "’").replace("&ldquo;", "“")
            .replace("&rdquo;", "”")
        return HtmlHelper.decodeEntities(out)
    }

    /**
     * Tags are removed before entities are decoded, so encoded markup such as "&lt;b&gt;" survives
     * as literal text.
     */
    private fun stripHtml(s: String): String =
        decodeHtmlEntities(s.replace(Regex("<[^>]+>"), "")).trim()

    /** All matches of [pattern] (with dot-matches-all) yielding [MatchResult.groupValues]. */
    private fun matchGroups(pattern: String, input: String): List<List<String>> =
        Regex(pattern, setOf(RegexOption.DOT_MATCHES_ALL)).findAll(input).map { it.groupValues }.toList()

    /**
     * Returns capture group 1 of the first match, or null when nothing matches or the pattern has
     * no group.
     */
    private fun firstGroup(pattern: String, input: String): String? =
        matchGroups(pattern, input).firstOrNull()?.getOrNull(1)

    // ---- JSON accessors ------------------------------------------------------------------------

    private fun JsonElement?.obj(): JsonObject? = this as? JsonObject
    /**
     * Gives the text of a primitive (numbers and booleans as their literal text) and null for
     * JsonNull, objects, arrays or a missing field.
     */
    private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.contentOrNull
    /**
     * jsonPrimitive throws on objects and arrays, so runCatching turns those into null. intOrNull
     * parses the content, so both 12 and "12" give 12, while 3.5 or "x" give null.
     */
    private fun JsonElement?.int(): Int? = runCatching { this?.jsonPrimitive?.intOrNull }.getOrNull()

    /**
     * The bytes are read as UTF-8. Malformed JSON, or a root that is not an object, yields null
     * instead of an exception.
     */
    private fun parseObject(body: ByteArray): JsonObject? =
        runCatching { json.parseToJsonElement(body.toString(Charsets.UTF_8)).obj() }.getOrNull()

    /**
     * Lets a field hold either one object or an array of them. Non-object array elements are
     * dropped, and anything else gives an empty list.
     */
    private fun JsonElement?.objList(): List<JsonObject> = when (this) {
        is JsonArray -> mapNotNull { it.obj() }
        is JsonObject -> listOf(this)
        else -> emptyList()
    }

    /** The `label` of the object a field points at, or an empty string. */
    private fun JsonElement?.labelString(): String = this.obj()?.get("label").str().orEmpty()

    /**
     * Used where an empty string should count as absent, so TopBook gets null rather than "" for a
     * cover or link.
     */
    private fun String?.nullIfEmpty(): String? = this?.takeIf { it.isNotEmpty() }

    // ---- URL normalisers ----------------------------------------------------------------------

    /**
     * Rewrites mzstatic.com artwork URLs whose file name is a size spec (``100x100bb.png`` ...) to the
     * ``400x600bb.jpg`` variant; returns null for URLs that cannot be parsed.
     */
    fun normalizeCoverUrl(url: String): String? {
        // A string that URI cannot parse returns null. A relative URL still parses, with a null
        // host, so it falls through unchanged below.
        val parsed = runCatching { URI(url) }.getOrNull() ?: return null
        // Only the last path segment is tested, for example "100x100bb.png" from
        // ".../abc/100x100bb.png".
        val name = parsed.path?.substringAfterLast('/').orEmpty()
        // The digits are optional, so "x.png" or "60x.jpg" also match. Any other host, or a
        // non-size file name, returns the input untouched.
        return if ((parsed.host ?: "").endsWith("mzstatic.com") &&
            Regex("""^\d*x\d*[a-z]*\.(?:png|jpe?g)$""").matches(name)
        ) {
            // The replacement cuts the original string at its last slash: ".../abc/100x100bb.png"
            // becomes ".../abc/400x600bb.jpg".
            url.substringBeforeLast('/') + "/400x600bb.jpg"
        } else url
    }

    // ---- parsers ------------------------------------------------------------------------------

    fun parseAppleBooksTopList(body: ByteArray, id: String, title: String, country: String): TopList? {
        // Without a "feed" object the response is treated as unusable.
        val feed = parseObject(body)?.get("feed").obj() ?: return null
        // Ranks come from the entry's position in the full array, so a skipped entry leaves a gap:
        // entries 1 and 3 keep ranks 1 and 3.
        val books = feed["entry"].objList().mapIndexedNotNull { index, entry ->
            val name = entry["im:name"].labelString()
            // An entry without a name label is dropped and takes no rank.
            if (name.isEmpty()) return@mapIndexedNotNull null
            // The last image label is used, and then passed through normalizeCoverUrl. A null
            // cover stays null.
            val cover = entry["im:image"].objList().lastOrNull()?.get("label").str()
            // The first link object that carries an attributes.href string supplies the link.
            val link = entry["link"].objList().firstNotNullOfOrNull { it["attributes"].obj()?.get("href").str() }
            TopBook(index + 1, name, entry["im:artist"].labelString(), cover?.let(::normalizeCoverUrl), link)
        }
        // An empty chart gives null rather than a list with no books.
        if (books.isEmpty()) return null
        // The country is lower-cased for the chart URL, so "US" gives ".../us/charts".
        return TopList(id, title, TopListSource.appleBooks.displayName, "https://books.apple.com/${country.lowercase()}/charts", null, books)
    }

    /** Extracts `/<lang>/books/bestsellers/article-…` from the Globe and Mail bestsellers landing page. */
    fun findBestsellerArticleUrl(html: String): String? =
        matchGroups("href=\"(/[a-z]+/books/bestsellers/article-[^\"]+)\"", html).firstOrNull()?.let {
            "https://www.theglobeandmail.com" + it[1]
        }

    /** Parses every `<table>` carrying both an `<h3>` list title and `rank | title | author` rows. */
    fun parseGlobeAndMailTables(html: String, url: String): List<TopList> {
        // Each table is scanned once, left to right. cursor marks where the next "<table" search
        // begins.
        val lists = mutableListOf<TopList>()
        var cursor = 0
        while (true) {
            // No further "<table" ends the scan.
            val start = html.indexOf("<table", cursor).takeIf { it >= 0 } ?: break
            // The search for the close tag starts past "<table" (6 characters). An unclosed table
            // ends the scan.
            val end = html.indexOf("</table>", start + 6).takeIf { it >= 0 } ?: break
            // 8 is the length of "</table>", so the next search starts right after this table.
            cursor = end + 8
            // The slice excludes the closing tag. Rows are looked for only inside it.
            val table = html.substring(start, end)
            // The heading is the nearest non-empty <h3> before the table; look back at most six.
            var heading = ""
            // windowEnd moves backward past each heading examined, so every attempt looks further
            // before the table.
            var windowEnd = start
            // At most six headings are tried. Once one strips to non-empty text, the remaining
            // iterations do nothing.
            repeat(6) {
                if (heading.isNotEmpty()) return@repeat
                // Searching from windowEnd - 5 means the "</h3>" found ends at or before
                // windowEnd. The search is not bounded by earlier tables.
                val closeIdx = html.lastIndexOf("</h3>", windowEnd - 5).takeIf { it >= 0 } ?: return@repeat
                // The "<h3" must start at or before closeIdx - 3, so it lies before the close tag
                // just found.
                val openIdx = html.lastIndexOf("<h3", closeIdx - 3).takeIf { it >= 0 } ?: return@repeat
                // The slice includes both tags, and stripHtml removes them, so an <h3> holding
                // only markup strips to "" and the loop goes on.
                heading = stripHtml(html.substring(openIdx, closeIdx + 5))
                windowEnd = openIdx
            }
            // Splits at the first colon only: "Hardcover Fiction: Week of X" gives ["Hardcover
            // Fiction", "Week of X"]. Empty pieces are removed before trimming, so "Title:" gives
            // one component.
            val components = heading.split(":", limit = 2).filter { it.isNotEmpty() }.map { it.trim() }

            // Rows are matched lazily, so each ends at its own "</tr>". Cells may be th or td.
            val books = matchGroups("<tr[^>]*>(.*?)</tr>", table).mapNotNull { row ->
                val cells = matchGroups("<t[hd][^>]*>(.*?)</t[hd]>", row[1]).map { stripHtml(it[1]) }
                // A header row whose first cell is text such as "Rank" is dropped here, because
                // that cell does not parse as an Int.
                val rank = cells.firstOrNull()?.toIntOrNull() ?: return@mapNotNull null
                // Rows need a rank, a non-empty title and an author cell. Cells past the third are
                // ignored.
                if (cells.size < 3 || cells[1].isEmpty()) return@mapNotNull null
                // Every book links to the article page itself, and has no cover.
                TopBook(rank, cells[1], cells[2], null, url)
            }
            // Only headings of the form "Title: Period" with a short title make a list, once per title.
            val titleName = components.firstOrNull() ?: continue
            // The table is skipped unless it has rows, a heading with exactly two parts, and a
            // title shorter than 80 characters.
            if (books.isEmpty() || components.size != 2 || titleName.isEmpty() || titleName.length >= 80) continue
            // The first table with a given title wins, and later ones with the same title are
            // dropped.
            if (lists.any { it.title == titleName }) continue
            // Only spaces are replaced: "Hardcover Fiction" gives "globe-hardcover-fiction".
            val id = "globe-" + titleName.lowercase().replace(" ", "-")
            // The text after the colon becomes asOf.
            lists += TopList(id, titleName, TopListSource.globeAndMail.displayName, url, components[1], books)
        }
        return lists
    }

    /**
     * Ranks come from the page's number box when present. Otherwise the book's position among the
     * books already accepted is used.
     */
    fun parseDoubanChart(html: String): TopList? {
        val books = mutableListOf<TopBook>()
        // Each block ends at the first "</li>" after its opening tag.
        for (item in matchGroups("<li class=\"media clearfix\">(.*?)</li>", html)) {
            val block = item[1]
            // A block without the "fleft" anchor is skipped. Group 1 is the href and group 2 the
            // anchor's inner markup, used as the title.
            val link = matchGroups("<a class=\"fleft\" href=\"([^\"]+)\"[^>]*>(.*?)</a>", block).firstOrNull() ?: continue
            // An image marked subject-cover is preferred. Otherwise the first img src in the block
            // is used, and the cover is null if there is none.
            val image = firstGroup("<img[^>]*class=\"subject-cover\"[^>]*src=\"([^\"]+)\"", block)
                ?: firstGroup("<img[^>]*src=\"([^\"]+)\"", block)
            // A missing abstract becomes "", which leaves the author empty.
            val abstract = (firstGroup("<p class=\"subject-abstract[^\"]*\">(.*?)</p>", block))?.let { stripHtml(it) }.orEmpty()
            // \s* lets whitespace or newlines sit between the box and its digits.
            val rankGroup = firstGroup("green-num-box\">\\s*(\\d+)", block)
            books += TopBook(
                rank = rankGroup?.toIntOrNull() ?: (books.size + 1),
                title = stripHtml(link[2]),
                author = abstract.split(" / ").first().trim(),
                coverURL = image,
                link = link[1],
            )
        }
        // A page with no matching blocks yields null.
        if (books.isEmpty()) return null
        return TopList("douban-chart", "新书速递 · 关注榜", TopListSource.douban.displayName,
            "https://book.douban.com/chart?subcat=all", null, books)
    }

    /**
     * Ranks are array positions, so skipped works leave gaps in the numbering.
     */
    fun parseOpenLibraryTrending(body: ByteArray): TopList? {
        // A missing or non-array "works" field means no list.
        val works = parseObject(body)?.get("works") as? JsonArray ?: return null
        val books = works.mapIndexedNotNull { index, element ->
            val work = element.obj() ?: return@mapIndexedNotNull null
            // Works without a non-empty title are dropped.
            val title = work["title"].str()?.takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
            // A cover_i that is missing or not an integer leaves the cover null.
            val coverId = work["cover_i"].int()
            // For example, cover_i 12345 gives ".../b/id/12345-M.jpg".
            val cover = coverId?.let { "https://covers.openlibrary.org/b/id/$it-M.jpg" }
            // A missing author_name becomes an empty array, so the author is "". Non-string names
            // are skipped before the join.
            val authors = ((work["author_name"] as? JsonArray) ?: JsonArray(emptyList()))
                .mapNotNull { it.str() }.joinToString(", ")
            // key is appended directly to the host, so it must carry its own leading slash.
            TopBook(index + 1, title, authors, cover, work["key"].str()?.let { "https://openlibrary.org$it" })
        }
        if (books.isEmpty()) return null
        return TopList("openlibrary-trending", "Trending This Week", TopListSource.openLibrary.displayName,
            "https://openlibrary.org/trending/weekly", null, books)
    }

    /**
     * The key goes through encodeQueryValue before being appended as the only query value.
     */
    fun buildNytOverviewUrl(apiKey: String): String =
        "https://api.nytimes.com/svc/books/v3/lists/overview.json?api-key=" + WebLoginSupport.encodeQueryValue(apiKey)

    /**
     * Lower-cases the text, then title-cases the first character of each whitespace-separated run:
     * "THE SILENT SEA" gives "The Silent Sea". Locale.ROOT keeps the result the same under any
     * default locale.
     */
    private fun capitalizeWords(s: String): String =
        Regex("""\S+""").replace(s.lowercase()) { m ->
            m.value.replaceFirstChar { it.titlecase(Locale.ROOT) }
        }

    /** Up to [limit] NYT lists from the overview response. */
    fun parseNytLists(body: ByteArray, limit: Int = 4): List<TopList> {
        // A body without a "results" object gives no lists.
        val results = parseObject(body)?.get("results").obj() ?: return emptyList()
        val rawLists = results["lists"] as? JsonArray ?: return emptyList()
        // One published_date is shared as asOf by every list in the response.
        val published = results["published_date"].str()
        // limit is applied before invalid lists are filtered out, so fewer than limit lists can
        // come back.
        return rawLists.take(limit).mapNotNull { listElement ->
            val raw = listElement.obj() ?: return@mapNotNull null
            // A list without a books array gets no books, and is dropped further down.
            val books = ((raw["books"] as? JsonArray).orEmpty()).mapIndexedNotNull { index, bookElement ->
                val book = bookElement.obj() ?: return@mapIndexedNotNull null
                // Books without a non-empty title are dropped. Their position still counts for the
                // rank fallback.
                val title = book["title"].str()?.takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
                TopBook(
                    rank = book["rank"].int() ?: (index + 1),
                    title = if (title == title.uppercase()) capitalizeWords(title) else title,
                    author = book["author"].str().orEmpty(),
                    coverURL = book["book_image"].str().nullIfEmpty(),
                    link = book["amazon_product_url"].str().nullIfEmpty(),
                )
            }
            // display_name is preferred over list_name. A list with neither is dropped.
            val name = raw["display_name"].str() ?: raw["list_name"].str() ?: return@mapNotNull null
            // Without list_name_encoded, the slug is derived: "Hardcover Fiction" gives
            // "hardcover-fiction". The same slug builds both the id and the source URL.
            val slug = raw["list_name_encoded"].str() ?: name.lowercase().replace(" ", "-")
            // Checked after the name, but either failure drops the list.
            if (books.isEmpty()) return@mapNotNull null
            TopList(
                id = "nyt-$slug",
                title = name,
                source = TopListSource.newYorkTimes.displayName,
                sourceURL = "https://www.nytimes.com/books/best-sellers/$slug/",
                asOf = published,
                books = books,
            )
        }
    }

    /** Takes the first [limit] books and renumbers them 1..n in feed order. */
    private fun takeRanked(books: List<TopBook>, limit: Int): List<TopBook> =
        books.take(limit).mapIndexed { index, book -> book.copy(rank = index + 1) }

    /** Strips `<![CDATA[ ]]>` wrappers and tags, and decodes the entities left after. */
    private fun stripCdata(html: String): String =
        stripHtml(html.replace("<![CDATA[", "").replace("]]>", ""))

    // ---- international feeds ------------------------------------------------------------------

    /** [region] is a country code ("US", "GB", ...); it is upper-cased for the query. */
    fun buildGoodreadsUrl(region: String): String =
        "https://www.goodreads.com/book/most_read?category=all&country=${region.uppercase()}&duration=w"

    /**
     * limit cuts the raw rows before invalid ones are dropped, and ranks are row positions, so the
     * result can be shorter and have gaps.
     */
    fun parseGoodreadsMostRead(html: String, region: String, limit: Int = 20): TopList? {
        val books = matchGroups("<tr itemscope itemtype=\"http://schema.org/Book\">(.*?)</tr>", html)
            .map { it[1] }.take(limit).mapIndexedNotNull { index, row ->
                val title = firstGroup("aria-level='4'>(.*?)</span>", row)?.let { stripCdata(it) }
                    ?.takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
                // A missing author gives "".
                val author = firstGroup("class=\"authorName\"[^>]*><span itemprop=\"name\">(.*?)</span>", row)
                    ?.let { stripCdata(it) }.orEmpty()
                // The path matched is relative, so the host is prepended. A row without it gets a
                // null link.
                val link = firstGroup("class=\"bookTitle\"[^>]*href=\"(/book/show/[^\"]+)\"", row)
                    ?.let { "https://www.goodreads.com$it" }
                // Request a larger thumbnail (size suffixes like ._SX98_.).
                val cover = firstGroup("class=\"bookCover\"[^>]*src=\"([^\"]+)\"", row)
                    ?.replace(Regex("""\._S[XY]\d+_\."""), "._SY475_.")
                // The rank is the row's index among the first limit rows, plus one.
                TopBook(index + 1, title, author, cover, link)
            }
        if (books.isEmpty()) return null
        // The id uses the lower-case code ("GB" gives "goodreads-gb-most-read"), while
        // buildGoodreadsUrl upper-cases the query.
        val code = region.lowercase()
        return TopList("goodreads-$code-most-read", "Most Read This Week",
            TopListSource.goodreads.displayName, buildGoodreadsUrl(region), null, books)
    }

    /** Parses the yes24 "Bestsellers" HTML. data-goods-no carries the id. */
    fun parseYes24Bestsellers(html: String, limit: Int = 20): TopList? {
        // Holds the product ids already turned into books. Only membership is read.
        val seen = LinkedHashSet<String>()
        // Each chunk runs from one data-goods-no value up to the next, and drop(1) discards the
        // markup before the first one.
        val books = html.split("data-goods-no=\"").drop(1).mapNotNull { chunk ->
            val id = chunk.takeWhile { it.isDigit() }
            // The id is recorded only after a title was found, so a later chunk with the same id
            // can still supply the book.
            if (id.isEmpty() || id in seen) return@mapNotNull null
            // The title is searched only within this chunk.
            val title = firstGroup("class=\"gd_name\"[^>]*>(.*?)</a>", chunk)?.let { stripCdata(it) }
                ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // Recorded here, after the title check, to match the rule stated above.
            seen.add(id)
            val author = firstGroup("class=\"authPub info_auth\"[^>]*>\\s*<a[^>]*>(.*?)</a>", chunk)
                ?.let { stripCdata(it) }.orEmpty()
            // A missing data-original attribute leaves the cover null.
            val cover = firstGroup("data-original=\"([^\"]+)\"", chunk)
            // The rank is 0 for now, because takeRanked numbers the books.
            TopBook(0, title, author, cover, "https://www.yes24.com/product/goods/$id")
        }
        // limit applies after deduplication, so up to limit distinct books are ranked 1..n.
        val ranked = takeRanked(books, limit)
        if (ranked.isEmpty()) return null
        return TopList("yes24-bestsellers", "Bestsellers", TopListSource.yes24.displayName,
            "https://www.yes24.com/Product/Category/BestSeller", null, ranked)
    }

    /** Parses the "Popular Now" books on Hebban's front page. */
    fun parseHebbanBestsellers(html: String, limit: Int = 20): TopList? {
        // Keyed by book URL, so a book linked several times on the page is kept once, at its first
        // position.
        val seen = LinkedHashSet<String>()
        val books = matchGroups(
            """<a href="(https://www\.hebban\.nl/boek/[^"]+)"[^>]*>\s*<div class="cover[^"]*">\s*<img src="([^"]+)"\s+alt="([^"]+)"""",
            html,
        ).mapNotNull { match ->
            if (!seen.add(match[1])) return@mapNotNull null
            // The alt text reads "<title> - <author>"; the last part is the author.
            val alt = decodeHtmlEntities(match[3])
            // For example, "A - B - C" gives title "A - B" and author "C".
            val parts = alt.split(" - ")
            // Without " - ", the whole alt text is the title and the author is "".
            val title = if (parts.size > 1) parts.dropLast(1).joinToString(" - ") else alt
            val author = if (parts.size > 1) parts.last() else ""
            // The image src is used as it stands, without decoding or a size change.
            TopBook(0, title, author, match[2], match[1])
        }
        val ranked = takeRanked(books, limit)
        if (ranked.isEmpty()) return null
        return TopList("hebban-top", "Popular Now", TopListSource.hebban.displayName,
            "https://www.hebban.nl/", null, ranked)
    }

    /**
     * Group 1 is the book path, group 2 the author slug inside it, and group 3 the img attributes.
     */
    fun parseLovelyBooksPopular(html: String, limit: Int = 20): TopList? {
        // Keyed by book path, and filled only for books whose title was found.
        val seen = LinkedHashSet<String>()
        val books = matchGroups(
            """<a [^>]*href="(/autor/([^/"]+)/[^"]+)"><img ([^>]*alt="Cover des Buches [^"]*"[^>]*)>""",
            html,
        ).mapNotNull { match ->
            val attributes = match[3]
            // The title must be followed by an "(ISBN: …)" suffix inside the alt text. Covers
            // without it are skipped before being recorded as seen.
            val title = firstGroup("""alt="Cover des Buches (.*?) \(ISBN: [0-9X]+\)"""", attributes)
                ?.let { decodeHtmlEntities(it) } ?: return@mapNotNull null
            // add returns false for a path already taken, so the later duplicate is dropped.
            if (!seen.add(match[1])) return@mapNotNull null
            // The author comes from the URL slug; a literal '+' must survive URL decoding.
            val author = runCatching { URLDecoder.decode(match[2].replace("+", "%2B"), "UTF-8") }
                .getOrDefault(match[2]).replace("-", " ")
            // srcSet entries are comma-separated "url descriptor" pairs. A missing srcSet gives an
            // empty list.
            val candidates = firstGroup("srcSet=\"([^\"]+)\"", attributes).orEmpty()
                .split(",").map { it.trim() }.filter { it.isNotEmpty() }
            // The 340x variant is preferred when present. Otherwise the first candidate is used,
            // or "" when there are none.
            val chosen = candidates.firstOrNull { it.contains("/340x/") } ?: candidates.firstOrNull().orEmpty()
            // The first space-separated token is the URL. An empty candidate gives a null cover.
            TopBook(0, title, author, chosen.split(" ").first().nullIfEmpty(),
                "https://www.lovelybooks.de" + match[1])
        }
        val ranked = takeRanked(books, limit)
        if (ranked.isEmpty()) return null
        return TopList("lovelybooks-home", "Popular Now", TopListSource.lovelyBooks.displayName,
            "https://www.lovelybooks.de/", null, ranked)
    }

    /** Genre suffixes such as ". Roman" that are stripped from Perlentaucher titles. */
    private val genreSuffixPattern = Regex(
        """\.\s*(Roman|Romane|Erzählung|Erzählungen|Novelle|Novellen|Gedichte|Essay|Essays|Geschichten|Kurzgeschichten|Krimi|Thriller)$""",
    )

    /**
     * limit is applied to the raw matches, and every match becomes a book, so ranks run 1..n
     * without gaps.
     */
    fun parsePerlentaucherPopular(html: String, limit: Int = 20): TopList? {
        val books = matchGroups(
            """<article [^>]*class="book teaser-block"><h2><a href="(/buch/[^"]+)">(.*?): <span>(.*?)</span>\s*</a></h2>\s*<a href="[^"]*"><img src="([^"]+)"""",
            html,
        ).take(limit).mapIndexed { index, match ->
            TopBook(
                rank = index + 1,
                title = genreSuffixPattern.replace(stripCdata(match[3]), ""),
                author = stripCdata(match[2]),
                coverURL = match[4],
                link = "https://www.perlentaucher.de" + match[1],
            )
        }
        if (books.isEmpty()) return null
        return TopList("perlentaucher-popular", "Popular Books", TopListSource.perlentaucher.displayName,
            "https://www.perlentaucher.de/beste-buecher/populaer", null, books)
    }

    /** Splits on [delimiter], dropping the markup before the first occurrence. */
    private fun splitSections(html: String, delimiter: String) = html.split(delimiter).drop(1)

    /**
     * Each section runs from one cover_area marker to the next. A section without a bo3 anchor
     * carrying a numeric ItemId is skipped.
     */
    fun parseAladinBestsellers(html: String, limit: Int = 20): TopList? {
        val books = splitSections(html, "class=\"cover_area\"").mapNotNull { section ->
            val link = matchGroups("<a href=\"([^\"]+ItemId=\\d+)\" class=\"bo3\">(.*?)</a>", section).firstOrNull()
                ?: return@mapNotNull null
            // The anchor's inner markup is stripped to give the title, which may be "".
            val title = stripCdata(link[2])
            val author = firstGroup("AuthorSearch=[^>]*>(.*?)</a>", section)?.let { stripCdata(it) }.orEmpty()
            // Only images under the product image path count as covers. Otherwise the cover is
            // null.
            val cover = firstGroup("<img src=\"(https://image\\.aladin\\.co\\.kr/product/[^\"]+)\"", section)
            // The matched href becomes the link as it stands, with no host prepended.
            TopBook(0, title, author, cover, link[1])
        }
        // Emptiness is checked before takeRanked trims the list to limit.
        if (books.isEmpty()) return null
        return TopList("aladin-bestsellers", "Bestsellers", TopListSource.aladin.displayName,
            "https://www.aladin.co.kr/shop/common/wbest.aspx?BestType=Bestseller&BranchType=1", null, takeRanked(books, limit))
    }

    /**
     * Keyed by book path, so repeated cover links for the same book keep only the first.
     */
    fun parseKosmasBestsellers(html: String, limit: Int = 20): TopList? {
        val seen = LinkedHashSet<String>()
        val books = matchGroups(
            """<a href="(/knihy/\d+/[^"]+)">\s*<img class="img__cover" src="([^"]+)" alt="([^"]+?) - ([^"]+)"""",
            html,
        ).mapNotNull { match ->
            if (!seen.add(match[1])) return@mapNotNull null
            // The lazy title group stops at the first " - " in the alt text, so "A - B - C" gives
            // title "A" and author "B - C".
            TopBook(0, decodeHtmlEntities(match[3]), decodeHtmlEntities(match[4]), match[2],
                "https://www.kosmas.cz" + match[1])
        }
        if (books.isEmpty()) return null
        return TopList("kosmas-bestsellers", "Bestsellers", TopListSource.kosmas.displayName,
            "https://www.kosmas.cz/bestsellery/", null, takeRanked(books, limit))
    }

    /**
     * Each match starts at an "author" field and runs lazily, across lines, to the next /kitap/
     * anchor with a lazyload image. The author therefore comes from the nearest field before that
     * anchor.
     */
    fun parseDrBooks(html: String, limit: Int = 20): TopList? {
        // Groups: 1 is the author, 2 the book path, 3 the data-src cover and 4 the alt text used
        // as the title.
        val books = matchGroups(
            """"author": "([^"]*)".*?<a href='(/kitap/[^']+)'\s*>\s*<img class="lazyload" data-src="([^"]+)"[^>]*alt="([^"]+)"""",
            html,
        ).map { match ->
            TopBook(0, decodeHtmlEntities(match[4]), decodeHtmlEntities(match[1]), match[3],
                "https://www.dr.com.tr" + match[2])
        }
        if (books.isEmpty()) return null
        return TopList("dr-coksatanlar", "Bestsellers", TopListSource.drBooks.displayName,
            "https://www.dr.com.tr/CokSatanlar/kitap", null, takeRanked(books, limit))
    }

    /**
     * Each section begins right after one data-fullName=" marker and runs to the next.
     */
    fun parseTzometBestsellers(html: String, limit: Int = 20): TopList? {
        val books = splitSections(html, "data-fullName=\"").mapNotNull { section ->
            val full = decodeHtmlEntities(section.substringBefore('"'))
            // The first " / " part is the title and the rest the author: "T / A / B" gives title
            // "T" and author "A / B". split always returns at least one part.
            val parts = full.split(" / ")
            // Sections without a site-relative href are skipped.
            val link = firstGroup("<a href=\"(/[^\"]+)\"", section) ?: return@mapNotNull null
            // The cover path is relative, so the host is prepended.
            val cover = firstGroup("data-original=\"([^\"]+)\"", section)?.let { "https://www.booknet.co.il$it" }
            TopBook(0, parts[0].trim(), parts.drop(1).joinToString(" / ").trim(), cover,
                "https://www.booknet.co.il$link")
        }
        if (books.isEmpty()) return null
        return TopList("tzomet-bestsellers", "Bestsellers", TopListSource.tzomet.displayName,
            "https://www.booknet.co.il/%D7%A8%D7%91%D7%99-%D7%9E%D7%9B%D7%A8", null, takeRanked(books, limit))
    }

    /**
     * Sections begin at each modProList class. Any class suffix after that prefix stays inside the
     * section text.
     */
    fun parseKingstoneBestsellers(html: String, limit: Int = 20): TopList? {
        val books = splitSections(html, "class=\"modProList").mapNotNull { section ->
            val link = matchGroups("<div class=\"modProName\">\\s*<a href=\"([^\"]+)\">(.*?)</a>", section).firstOrNull()
                ?: return@mapNotNull null
            // An image URL containing "restricted" is dropped, and the book then has no cover.
            val cover = firstGroup("<img src=\"([^\"]+)\"", section)?.takeIf { !it.contains("restricted") }
            // The title comes from the modProName anchor. The mProBlue anchor, when present, gives
            // the author.
            TopBook(0, stripCdata(link[2]),
                firstGroup("class=\"mProBlue\"[^>]*>(.*?)</a>", section)?.let { stripCdata(it) }.orEmpty(),
                cover, "https://www.kingstone.com.tw" + link[1])
        }
        if (books.isEmpty()) return null
        return TopList("kingstone-bestsellers", "Bestsellers", TopListSource.kingstone.displayName,
            "https://www.kingstone.com.tw/bestseller/best", null, takeRanked(books, limit))
    }

    /**
     * Ranks are positions in "data", so skipped items leave gaps.
     */
    fun parseTikiBestsellers(body: ByteArray): TopList? {
        val data = parseObject(body)?.get("data") as? JsonArray ?: return null
        val books = data.mapIndexedNotNull { index, element ->
            val item = element.obj() ?: return@mapIndexedNotNull null
            val name = item["name"].str()?.takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
            // A trailing publisher suffix is cut: "Sách A - NXB X" gives "Sách A".
            TopBook(index + 1, name.replace(Regex("""\s+-\s+(NXB|Nhà [Xx]uất [Bb]ản).*$"""), ""),
                item["author_name"].str().orEmpty(), item["thumbnail_url"].str().nullIfEmpty(),
                item["url_path"].str()?.let { "https://tiki.vn/$it" })
        }
        if (books.isEmpty()) return null
        return TopList("tiki-bestsellers", "Bestsellers", TopListSource.tiki.displayName,
            "https://tiki.vn/nha-sach-tiki/c8322", null, books)
    }

    /**
     * limit cuts the array before invalid entries are dropped, so ranks can have gaps and fewer
     * books may come back. A missing "books" array gives null.
     */
    fun parseWereadRising(body: ByteArray, limit: Int = 20): TopList? {
        val books = (parseObject(body)?.get("books") as? JsonArray).orEmpty().take(limit).mapIndexedNotNull { index, element ->
            val info = element.obj()?.get("bookInfo").obj() ?: return@mapIndexedNotNull null
            val title = info["title"].str()?.takeIf { it.isNotEmpty() } ?: return@mapIndexedNotNull null
            // Every book links to the same home page.
            TopBook(index + 1, title, info["author"].str().orEmpty(),
                info["cover"].str().nullIfEmpty(), "https://weread.qq.com/")
        }
        if (books.isEmpty()) return null
        return TopList("weread-rising", "飙升榜", TopListSource.weread.displayName,
            "https://weread.qq.com/", null, books)
    }

    /**
     * A missing products array behaves as empty, and the result is null.
     */
    fun parseNationalBookStoreBestsellers(body: ByteArray, limit: Int = 20): TopList? {
        val products = (parseObject(body)?.get("products") as? JsonArray).orEmpty()
        val books = products.mapNotNull { element ->
            val product = element.obj() ?: return@mapNotNull null
            // Only products whose product_type is exactly "Books" are kept.
            if (product["product_type"].str() != "Books") return@mapNotNull null
            val title = product["title"].str()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // Splits "Title by Author - Paperback" into "Title" and "Author". The trailing " - …"
            // part is optional.
            val parts = matchGroups("^(.+?)\\s+by\\s+(.+?)(?:\\s+-\\s+.*)?$", title).firstOrNull()
            // Without " by ", the title is taken up to its first " - ". A trailing format word is
            // then removed, so "X Paperback" gives "X".
            val name = (parts?.getOrNull(1) ?: title.substringBefore(" - "))
                .replace(Regex("""\s+(PH Edition|Trade Paperback|Mass Market|Hardcover|Paperback)$"""), "")
            // The first object in images gives the cover src.
            val image = product["images"].objList().firstOrNull()?.get("src").str()
            // The author is "" when the title has no " by " part.
            TopBook(0, name, parts?.getOrNull(2).orEmpty(), image,
                product["handle"].str()?.let { "https://nationalbookstore.com/products/$it" })
        }
        if (books.isEmpty()) return null
        return TopList("nationalbookstore-bestsellers", "Bestsellers",
            TopListSource.nationalBookStore.displayName,
            "https://nationalbookstore.com/collections/bestsellers", null, takeRanked(books, limit))
    }

    // ---- RSS literary-publication feeds --------------------------------------------------------

    fun feedUrl(source: TopListSource): String? = when (source) {
        // Sources not listed here get null. parseRssFeed then leaves sourceURL null for them.
        TopListSource.guardian -> "https://www.theguardian.com/books/series/book-of-the-day/rss"
        TopListSource.lrb -> "https://www.lrb.co.uk/feeds/rss"
        TopListSource.queLeer -> "https://www.que-leer.com/feed/"
        TopListSource.johannesburgReview -> "https://johannesburgreviewofbooks.com/feed/"
        TopListSource.brittlePaper -> "https://brittlepaper.com/feed/"
        TopListSource.chytomo -> "https://chytomo.com/feed/"
        TopListSource.literaryHub -> "https://lithub.com/feed/"
        TopListSource.nprBooks -> "https://feeds.npr.org/1032/rss.xml"
        TopListSource.bookBang -> "https://www.bookbang.jp/feed"
        TopListSource.honHikidashi -> "https://hon-hikidashi.jp/feed/"
        TopListSource.readmoo -> "https://news.readmoo.com/feed/"
        TopListSource.hkReviewOfBooks -> "https://hkrbooks.com/feed/"
        TopListSource.singaporeReview -> "https://singaporereviewofbooks.org/feed/"
        TopListSource.theHindu -> "https://www.thehindu.com/books/feeder/default.rss"
        TopListSource.hindustanTimes -> "https://www.hindustantimes.com/feeds/rss/books/rssfeed.xml"
        TopListSource.leMonde -> "https://www.lemonde.fr/livres/rss_full.xml"
        TopListSource.franceinfo -> "https://www.francetvinfo.fr/culture/livres.rss"
        TopListSource.ilLibraio -> "https://www.illibraio.it/feed/"
        TopListSource.ilPost -> "https://www.ilpost.it/libri/feed/"
        TopListSource.boktugg -> "https://www.boktugg.se/feed/"
        TopListSource.bok365 -> "https://bok365.no/feed/"
        TopListSource.bogvaegten -> "https://bogvaegten.dk/feed/"
        TopListSource.kirjavinkit -> "https://kirjavinkit.fi/feed/"
        TopListSource.lubimyczytac -> "https://lubimyczytac.pl/rss"
        TopListSource.deusMeLivro -> "https://deusmelivro.com/feed/"
        TopListSource.quatroCincoUm -> "https://quatrocincoum.com.br/feed/"
        TopListSource.rascunho -> "https://rascunho.com.br/feed/"
        TopListSource.kitapHaber -> "https://www.kitaphaber.com.tr/rss"
        TopListSource.anagnostis -> "https://www.oanagnostis.gr/feed/"
        TopListSource.nautilus -> "https://ujnautilus.info/feed/"
        TopListSource.bookhub -> "https://www.bookhub.ro/feed/"
        TopListSource.timesOfIsrael -> "https://www.timesofisrael.com/topic/books/feed/"
        TopListSource.bookscape -> "https://bookscape.co/feed/"
        TopListSource.salmonBooks -> "https://www.salmonbooks.net/feed/"
        TopListSource.vanvn -> "https://vanvn.vn/feed/"
        TopListSource.mojok -> "https://mojok.co/tag/buku/feed/"
        TopListSource.basabasi -> "https://basabasi.co/feed/"
        TopListSource.eksentrika -> "https://eksentrika.com/feed/"
        TopListSource.gmaNews -> "https://data.gmanetwork.com/gno/rss/lifestyle/artandculture/feed.xml"
        TopListSource.zenda -> "https://www.zendalibros.com/feed/"
        TopListSource.letrasLibres -> "https://letraslibres.com/feed/"
        TopListSource.litnet -> "https://www.litnet.co.za/feed/"
        TopListSource.africanBookAddict -> "https://africanbookaddict.com/feed/"
        TopListSource.magunga -> "https://magunga.com/feed/"
        else -> null
    }

    /**
     * Sources not listed share the title "Latest".
     */
    private fun feedTitle(source: TopListSource) = when (source) {
        TopListSource.guardian -> "Book of the Day"
        TopListSource.lrb, TopListSource.johannesburgReview -> "Latest Reviews"
        else -> "Latest"
    }

    /**
     * limit applies before skipped items are removed, and ranks are item positions, so sponsored
     * or untitled items leave gaps.
     */
    fun parseRssFeed(xml: String, source: TopListSource, limit: Int = 15): TopList? {
        // "[ >]" makes the pattern accept "<item>" and "<item attr…>" but not longer tag names
        // that begin with "item".
        val books = matchGroups("<item[ >](.*?)</item>", xml).map { it[1] }.take(limit).mapIndexedNotNull { index, item ->
            fun decode(pattern: String) = firstGroup(pattern, item)?.let { stripCdata(it) }?.takeIf { it.isNotEmpty() }
            // Items without a non-empty title are dropped.
            val title = decode("<title>(.*?)</title>") ?: return@mapIndexedNotNull null
            if (title.contains("[Sponsored]", ignoreCase = true)) return@mapIndexedNotNull null
            // The link is stripped like the title but may be null or "".
            val link = firstGroup("<link>(.*?)</link>", item)?.let { stripCdata(it) }
            val rank = index + 1

            // Patterns are tried in order and the first match wins: "Salt by Author Name review |
            // …" gives title "Salt", and "… reviews Salt by Author Name" gives the same pair.
            // authorFirst swaps the groups for "Author: reseña de «Title»". The "Author: Title"
            // and bare "Title by Author" forms apply only to the sources named. Otherwise the
            // whole headline becomes an article entry with an empty author.
            fun split(pattern: String, authorFirst: Boolean = false): TopBook? {
                val m = matchGroups(pattern, title).firstOrNull() ?: return null
                return if (authorFirst) TopBook(rank, m[2], m[1], null, link) else TopBook(rank, m[1], m[2], null, link)
            }

            // Generic "title by author" phrasings first, then per-source ones; otherwise the headline
            // itself is taken as the title.
            split("^(.+?) by (.+?) review\\b")                                        // "Title by Author review | ..."
                ?: split("\\breviews? (.+?) by ([^,;:–—]+?)\\s*$")                  // "... reviews Title by Author"
                ?: split("^(.+?): (?:entrevista sobre|reseña de) [“\"«](.+?)[”\"»]", authorFirst = true) // "Author: reseña de «Title»"
                ?: (if (source == TopListSource.kirjavinkit) split("^([^:]+): (.+)$", authorFirst = true) else null) // "Author: Title"
                ?: (if (source == TopListSource.africanBookAddict || source == TopListSource.eksentrika)
                    split("^(.+?) by (\\S.*)$") else null)                            // "Title by Author"
                ?: (if (source == TopListSource.lrb) matchGroups("^([^:]+): (.+)$", title).firstOrNull()
                    ?.let { TopBook(rank, it[2], it[1], null, link, article = true) } else null) // "Author: Title"
                ?: TopBook(rank, title, "", null, link, article = true)
        }
        // A feed with no usable items gives null.
        if (books.isEmpty()) return null
        val origin = feedUrl(source)?.let { runCatching { URI(it).host }.getOrNull() }?.let { "https://$it/" }
        // The id is the enum constant's name followed by "-feed".
        return TopList(source.name + "-feed", feedTitle(source), source.displayName, origin, null, books)
    }
}
