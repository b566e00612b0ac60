package com.garrelia.core.home

import com.garrelia.core.client.CalibreClientException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the best-seller lists for a home country, with each source
 * independent and best-effort — one failing source can't wipe out the
 * others. The country is detected from Cloudflare's trace endpoint.
 *
 * Platform HTTP is injected: [fetcher] performs a plain GET (raw body bytes)
 * for a URL and an optional referer. Default [Companion.plainGet].
 */
class TopListFetcher(
    private val fetcher: suspend (url: String, referer: String?) -> ByteArray = Companion::plainGet,
) {

    /** The detected 2-letter country (uppercased), or null when detection
     *  fails. */
    suspend fun fetchCountry(): String? = try {
        // Any fetch error or non-success status makes detection return null rather than throw.
        countryFromTrace(fetchText("https://www.cloudflare.com/cdn-cgi/trace"))
    } catch (err: CancellationException) {
        throw err
    } catch (_: Throwable) {
        null
    }

    /**
     * Fetches all lists for [country] concurrently, merged in source order,
     * with a lookup summary — which sources answered but carried nothing
     * ([LookupOutcome.NothingListed]) and which failed.
     *
     * *The New York Times* is included when the trimmed [nytApiKey] is not empty
     * or [nytDocument] is given; [nytApiKey] also goes into its overview URL.
     * [excluded] sources are skipped entirely.
     */
    suspend fun fetchTopLists(
        country: String,
        nytApiKey: String?,
        excluded: Set<TopListSource>,
        // Sources fetched even when the country's own source list lacks them.
        extra: Set<TopListSource>,
        // Supplies the *The New York Times* document when the trimmed key is
        // empty; otherwise that source goes through [fetcher] as well.
        nytDocument: (suspend () -> ByteArray)?,
    ): TopListBundle = coroutineScope {
        val trimmedKey = nytApiKey?.trim() ?: ""
        val sources = sourcesFor(country, trimmedKey.isNotEmpty() || nytDocument != null)
        // Extras follow TopListSource declaration order, not the order of the set, and come after
        // the country's sources. Sources already listed are not added twice.
        val extraSources = TopListSource.entries.filter { it in extra && it !in sources }

        // Each source runs in its own child coroutine, and awaitAll keeps the input order, so
        // lists merge in source order however the fetches finish. The excluded filter applies to
        // extra sources too.
        val results = (sources + extraSources).filter { it !in excluded }.map { source ->
            async { source to fetchSourceResult(source, country, trimmedKey, nytDocument) }
        }.awaitAll()

        var failures = emptyMap<TopListSource, LookupOutcome>()
        results.forEach { (source, result) ->
            result.exceptionOrNull()?.let { failure ->
                failures = failures + (source to failure.toLookupFailure(source))
            }
            // A source that answered with zero lists is reported as NothingListed. A failed Result
            // has a null getOrNull, so each source gets at most one lookup entry.
            if (result.getOrNull()?.isEmpty() == true) {
                failures = failures + (source to LookupOutcome.NothingListed)
            }
        }
        TopListBundle(
            lists = results.flatMap { (_, result) -> result.getOrNull().orEmpty() },
            failures = failures,
        )
    }

    private suspend fun fetchSourceResult(
        source: TopListSource,
        country: String,
        nytApiKey: String,
        nytDocument: (suspend () -> ByteArray)?,
    ): Result<List<TopList>> = try {
        // The injected document is used only when the key is empty. With a non-empty key, the
        // overview URL is fetched even if a document was supplied.
        if (source == TopListSource.newYorkTimes && nytApiKey.isEmpty() && nytDocument != null) {
            Result.success(TopListParser.parseNytLists(nytDocument()))
        } else {
            Result.success(fetchSourceLists(source, country, nytApiKey))
        }
    } catch (err: CancellationException) {
        throw err
    } catch (err: Exception) {
        Result.failure(err)
    }

    /** A source's lists; throws when the source can't be fetched. */
    private suspend fun fetchSourceLists(source: TopListSource, country: String, nytApiKey: String): List<TopList> =
        when (source) {
            // Two-step: the bestsellers index links the current article, whose
            // tables are then parsed.
            TopListSource.globeAndMail -> {
                val index = fetchText("https://www.theglobeandmail.com/culture/books/bestsellers/")
                // If the index has no article link, the source counts as NothingListed, not as a
                // failure.
                val article = TopListParser.findBestsellerArticleUrl(index) ?: return emptyList()
                TopListParser.parseGlobeAndMailTables(fetchText(article), article)
            }
            TopListSource.newYorkTimes -> {
                val data = fetcher(TopListParser.buildNytOverviewUrl(nytApiKey), null)
                TopListParser.parseNytLists(data)
            }
            // Apple's two chart RSS feeds; a failed fetch drops just its own
            // list.
            TopListSource.appleBooks -> {
                // For example, "US" becomes "us", giving the list id "apple-us-toppaidebooks".
                val region = country.lowercase()
                // A failed feed fetch is dropped, but a throw from the parser fails the whole
                // source. If both feeds fail, the result is an empty list, which is reported as
                // NothingListed rather than Failed.
                listOf("toppaidebooks" to "Top Paid", "topfreeebooks" to "Top Free").mapNotNull { (feed, title) ->
                    val data = try {
                        fetcher("https://itunes.apple.com/$region/rss/$feed/limit=20/json", null)
                    } catch (err: CancellationException) {
                        throw err
                    } catch (_: Exception) {
                        null
                    }
                    data?.let {
                        TopListParser.parseAppleBooksTopList(it, "apple-$region-$feed", title, country)
                    }
                }
            }
            // A parser that returns null yields an empty list, so the source is counted as
            // NothingListed. Douban is fetched with its own site as the referer.
            TopListSource.douban -> listOfNotNull(
                TopListParser.parseDoubanChart(
                    fetchText("https://book.douban.com/chart?subcat=all", "https://book.douban.com/"),
                ),
            )
            // OpenLibrary's weekly trending.
            TopListSource.openLibrary -> listOfNotNull(
                TopListParser.parseOpenLibraryTrending(
                    fetcher("https://openlibrary.org/trending/weekly.json?limit=20", null),
                ),
            )
            TopListSource.goodreads -> listOfNotNull(
                TopListParser.parseGoodreadsMostRead(
                    fetchText(TopListParser.buildGoodreadsUrl(country)),
                    country,
                ),
            )
            TopListSource.yes24 -> listOfNotNull(TopListParser.parseYes24Bestsellers(fetchText("https://www.yes24.com/Product/Category/BestSeller?categoryNumber=001")))
            TopListSource.hebban -> listOfNotNull(TopListParser.parseHebbanBestsellers(fetchText("https://www.hebban.nl/")))
            TopListSource.lovelyBooks -> listOfNotNull(TopListParser.parseLovelyBooksPopular(fetchText("https://www.lovelybooks.de/")))
            TopListSource.aladin -> listOfNotNull(
                TopListParser.parseAladinBestsellers(fetchText("https://www.aladin.co.kr/shop/common/wbest.aspx?BestType=Bestseller&BranchType=1")),
            )
            TopListSource.perlentaucher -> listOfNotNull(
                TopListParser.parsePerlentaucherPopular(fetchText("https://www.perlentaucher.de/beste-buecher/populaer")),
            )
            TopListSource.drBooks -> listOfNotNull(TopListParser.parseDrBooks(fetchText("https://www.dr.com.tr/CokSatanlar/kitap")))
            TopListSource.tzomet -> listOfNotNull(
                TopListParser.parseTzometBestsellers(fetchText("https://www.booknet.co.il/%D7%A8%D7%91%D7%99-%D7%9E%D7%9B%D7%A8")),
            )
            TopListSource.kingstone -> listOfNotNull(TopListParser.parseKingstoneBestsellers(fetchText("https://www.kingstone.com.tw/bestseller/best")))
            TopListSource.kosmas -> listOfNotNull(TopListParser.parseKosmasBestsellers(fetchText("https://www.kosmas.cz/bestsellery/")))
            TopListSource.weread -> listOfNotNull(
                TopListParser.parseWereadRising(fetcher("https://weread.qq.com/web/bookListInCategory/rising?rank=1", null)),
            )
            TopListSource.nationalBookStore -> listOfNotNull(
                TopListParser.parseNationalBookStoreBestsellers(
                    fetcher("https://nationalbookstore.com/collections/bestsellers/products.json?limit=40", null),
                ),
            )
            TopListSource.tiki -> listOfNotNull(
                TopListParser.parseTikiBestsellers(
                    fetcher("https://tiki.vn/api/personalish/v1/blocks/listings?limit=20&category=316&sort=top_seller", null),
                ),
            )
            // Every other source is read from its feed; none known means no
            // lists.
            else -> TopListParser.feedUrl(source)?.let { feed ->
                listOfNotNull(TopListParser.parseRssFeed(fetchText(feed), source))
            } ?: emptyList()
        }

    /** Classifies a fetch failure: a refused *The New York Times* key
     *  (401/403), another HTTP status, or the error's message. */
    private fun Throwable.toLookupFailure(source: TopListSource): LookupOutcome =
        if (this is CalibreClientException.HttpStatusError) {
            // Only *The New York Times* maps 401/403 to RefusedKey. The same status from any other
            // source is reported as Failed("HTTP 401") or Failed("HTTP 403").
            if (source == TopListSource.newYorkTimes && (status == 401 || status == 403)) {
                LookupOutcome.RefusedKey(status)
            } else {
                LookupOutcome.Failed("HTTP $status")
            }
        } else {
            // Falls back to the class name when there is no message, and to an empty string when
            // the class has no simple name.
            LookupOutcome.Failed(message ?: this::class.simpleName ?: "")
        }

    /**
     * The body is always decoded as UTF-8, whatever charset the server declares.
     */
    private suspend fun fetchText(url: String, referer: String? = null): String =
        String(fetcher(url, referer), Charsets.UTF_8)

    companion object {
        // One client is shared by every instance and built on the first plainGet call.
        private val httpClient by lazy { createHttpClient() }

        private val countryCodes = listOf(
            "US", "CA", "GB", "AU", "NZ", "IE",
            "CN", "JP", "KR", "TW", "HK", "SG",
            "IN",
            "DE", "FR", "ES", "IT", "NL", "BE", "CH", "AT",
            "SE", "NO", "DK", "FI", "PL", "PT",
            "BR", "MX", "AR", "CL", "CO",
            "TR", "GR", "CZ", "HU", "RO",
            "IL", "ZA",
            "TH", "VN", "ID", "MY", "PH",
            "UA", "NG", "GH", "KE",
        )

        /** Spanish-speaking countries share *Qué Leer* and *Zenda*; Mexico
         *  adds *Letras Libres*. */
        private val spanishSources = listOf(TopListSource.queLeer, TopListSource.zenda)

        // Spanish-speaking countries share one list, and Mexico appends *Letras Libres* after the
        // shared sources.
        private val sourceAssignments = mapOf(
            "US" to listOf(TopListSource.literaryHub, TopListSource.nprBooks),
            "CA" to listOf(TopListSource.globeAndMail),
            "CN" to listOf(TopListSource.douban, TopListSource.weread),
            "GB" to listOf(TopListSource.guardian, TopListSource.lrb),
            "IE" to listOf(TopListSource.guardian, TopListSource.lrb),
            "AU" to listOf(TopListSource.guardian),
            "NZ" to listOf(TopListSource.guardian),
            "DE" to listOf(TopListSource.perlentaucher, TopListSource.lovelyBooks),
            "AT" to listOf(TopListSource.perlentaucher, TopListSource.lovelyBooks),
            "CH" to listOf(TopListSource.perlentaucher, TopListSource.lovelyBooks),
            "NL" to listOf(TopListSource.hebban),
            "BE" to listOf(TopListSource.hebban),
            "KR" to listOf(TopListSource.yes24, TopListSource.aladin),
            "JP" to listOf(TopListSource.bookBang, TopListSource.honHikidashi),
            "TW" to listOf(TopListSource.kingstone, TopListSource.readmoo),
            "HK" to listOf(TopListSource.hkReviewOfBooks),
            "SG" to listOf(TopListSource.singaporeReview),
            "IN" to listOf(TopListSource.theHindu, TopListSource.hindustanTimes),
            "FR" to listOf(TopListSource.leMonde, TopListSource.franceinfo),
            "IT" to listOf(TopListSource.ilLibraio, TopListSource.ilPost),
            "SE" to listOf(TopListSource.boktugg),
            "NO" to listOf(TopListSource.bok365),
            "DK" to listOf(TopListSource.bogvaegten),
            "FI" to listOf(TopListSource.kirjavinkit),
            "PL" to listOf(TopListSource.lubimyczytac),
            "PT" to listOf(TopListSource.deusMeLivro),
            "BR" to listOf(TopListSource.quatroCincoUm, TopListSource.rascunho),
            "ES" to spanishSources,
            "MX" to spanishSources + TopListSource.letrasLibres,
            "AR" to spanishSources,
            "CL" to spanishSources,
            "CO" to spanishSources,
            "TR" to listOf(TopListSource.drBooks, TopListSource.kitapHaber),
            "GR" to listOf(TopListSource.anagnostis),
            "CZ" to listOf(TopListSource.kosmas),
            "HU" to listOf(TopListSource.nautilus),
            "RO" to listOf(TopListSource.bookhub),
            "IL" to listOf(TopListSource.tzomet, TopListSource.timesOfIsrael),
            "ZA" to listOf(TopListSource.johannesburgReview, TopListSource.litnet),
            "TH" to listOf(TopListSource.bookscape, TopListSource.salmonBooks),
            "VN" to listOf(TopListSource.tiki, TopListSource.vanvn),
            "ID" to listOf(TopListSource.mojok, TopListSource.basabasi),
            "MY" to listOf(TopListSource.eksentrika),
            "PH" to listOf(TopListSource.nationalBookStore, TopListSource.gmaNews),
            "UA" to listOf(TopListSource.chytomo),
            "NG" to listOf(TopListSource.brittlePaper, TopListSource.africanBookAddict),
            "GH" to listOf(TopListSource.brittlePaper, TopListSource.africanBookAddict),
            "KE" to listOf(TopListSource.brittlePaper, TopListSource.magunga),
        )

        // Built once and shared; it holds the two-letter codes the JDK knows.
        private val isoCountries = Locale.getISOCountries().toSet()

        // Only these codes are offered, and countriesFor checks only these.
        fun listCountryCodes(): List<String> = countryCodes

        /** The ordered sources for [country]'s home screen;
         *  [includeYourTown] puts *The New York Times* first. */
        fun sourcesFor(country: String, includeYourTown: Boolean): List<TopListSource> {
            // uppercase() uses the invariant locale, so "us" maps to "US" on any device.
            val code = country.uppercase()
            return buildList {
                // *The New York Times* is always first and OpenLibrary always last. For example,
                // ("US", true) gives newYorkTimes, literaryHub, nprBooks, appleBooks, goodreads,
                // openLibrary, and ("CN", false) gives douban, weread, openLibrary.
                if (includeYourTown) add(TopListSource.newYorkTimes)
                // A country with no assignment still gets Apple Books, Goodreads and OpenLibrary.
                addAll(sourceAssignments[code].orEmpty())
                // Apple Books and Goodreads are left out for China.
                if (code != "CN") {
                    add(TopListSource.appleBooks)
                    add(TopListSource.goodreads)
                }
                add(TopListSource.openLibrary)
            }
        }

        /** Every country code whose home screen includes [source]. */
        fun countriesFor(source: TopListSource): List<String> =
            listCountryCodes().filter { source in sourcesFor(it, includeYourTown = true) }

        /**
         * Normalizes [country] to the looked-up form: trimmed and uppercased,
         * null when it is not a 2-letter ISO 3166 code.
         */
        fun normalizeCountry(country: String?): String? {
            // For example, " gb " becomes "GB", while "USA" and "XX" both give null.
            val code = country?.trim()?.uppercase() ?: return null
            return code.takeIf { it.length == 2 && it in isoCountries }
        }

        /**
         * The first valid `loc=` value (uppercased) from a Cloudflare
         * `cdn-cgi/trace` body, or null when none is a valid ISO 3166 code.
         */
        fun countryFromTrace(body: String): String? =
            body.lineSequence()
                .filter { it.startsWith("loc=") }
                .firstNotNullOfOrNull { normalizeCountry(it.removePrefix("loc=")) }

        /** Plain GET with a desktop-Safari user agent and an optional
         *  referer; throws [CalibreClientException.HttpStatusError] on a
         *  non-success status. */
        suspend fun plainGet(url: String, referer: String?): ByteArray = withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 " +
                        "(KHTML, like Gecko) Version/17.0 Safari/605.1.15",
                )
                .also { if (referer != null) it.header("Referer", referer) }
                .build()
            // use closes the response on every path. A non-success status throws before the body
            // is read, and a missing body gives an empty array.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw CalibreClientException.HttpStatusError(response.code)
                }
                response.body?.bytes() ?: ByteArray(0)
            }
        }

        // Connect and read each time out after 20 seconds, while the whole call, redirects
        // included, is capped at 60 seconds.
        private fun createHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
