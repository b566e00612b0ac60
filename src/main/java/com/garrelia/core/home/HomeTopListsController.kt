package com.garrelia.core.home

import com.garrelia.core.localization.Localizer
import java.io.File
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Keeps the Home screen's top lists: the country they are for, which sources are shown, the copy
 * kept on disk, and the refresh flow.
 */
class HomeTopListsController(
    private val keptFile: File,
    private var choices: TopListChoices,
    private val onChoicesChanged: (TopListChoices) -> Unit,
    private val nytApiKey: () -> String?,
    private val onNytApiKeySaved: (String?) -> Unit,
    /** The country from the profile, or null. */
    private val profileCountry: () -> String?,
    /** Whether [profileCountry] is shown as the profile's country rather than the account's. */
    private val profileEnabled: () -> Boolean,
    /** The country used when no other source names one; null or empty when there is none. */
    private val accountCountry: () -> String?,
    /** Handed to the fetch of The New York Times lists only while [nytApiKey] gives nothing. */
    private val fetchTopListBytes: (suspend () -> ByteArray?)? = null,
    private val topListFetcher: TopListFetcher = TopListFetcher(),
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    private var onChanged: () -> Unit = {},
) {
    // Extra fields in the kept file are skipped, so it still decodes.
    private val json = Json { ignoreUnknownKeys = true }

    /** The most recently fetched top lists, kept for the home screen to show. */
    var topLists: List<TopList> = emptyList()
        private set
    var countryCode: String = ""
        private set
    private var countrySource: CountrySource = CountrySource.deviceSettings
    /** The sources that gave nothing in the last fetch. */
    private var fetchedSites: Set<TopListSource> = emptySet()
    /** Why The New York Times lists failed in the last fetch, or null. */
    var errorMessage: String? = null
        private set
    private var isRefreshingLists: Boolean = false
    /** When the shown lists were fetched; null until they are loaded or after the choices
     *  changed, 0 when they are to be fetched again. */
    private var topListsFetchedAt: Long? = null
    /** A refresh that arrived while another was running: the force it asked for. */
    private var pendingListsRefresh: Boolean? = null
    /** Set when the choices changed while a refresh ran. */
    private var listsRefreshQueued: Boolean = false

    /** Whether the lists are being fetched right now. */
    val isRefreshing: Boolean get() = isRefreshingLists

    /** The country chosen for Home, or null. */
    val chosenCountry: String? get() = choices.region

    /** Whether [nytApiKey] gives a null or empty value. */
    val isNytApiKeyMissing: Boolean get() = nytApiKey().isNullOrEmpty()

    /** The sources offered for the country in use, the United States' when none is known. */
    val availableSites: List<TopListSource>
        get() = TopListFetcher.sourcesFor(
            resolveCountryCode().ifEmpty { "US" },
            true,
        )

    /** The sources the country in use does not offer. */
    val availableToAdd: List<TopListSource>
        get() = TopListSource.entries.filter { it !in availableSites }

    /** The fetched lists whose source is enabled; lists of an unknown source stay. */
    val visibleLists: List<TopList>
        get() = topLists.filter { list ->
            val source = TopListSource.fromDisplayName(list.source) ?: return@filter true
            // A list whose source key is not recognised is always shown.
            isSiteEnabled(source)
        }

    /** The name of the country in use, or empty. */
    val countryName: String
        get() = resolveCountryCode().ifEmpty { null }?.let { countryName(it) } ?: ""

    private fun resolveCountryCode(): String {
        // With neither a choice nor a profile country, this falls back to the country of the last
        // fetch or kept copy.
        return resolveCountrySource()?.first
            ?: countryCode
    }

    /** The country Home uses and where it came from, or null when neither the choice nor the
     *  profile gives one. */
    private fun resolveCountrySource(): Pair<String, CountrySource>? {
        // A chosen country wins over the profile's, and the profile's is labelled account when
        // profileEnabled is false.
        choices.region?.let { return Pair(it, CountrySource.chosen) }
        val profile = profileCountry() ?: return null
        return Pair(
            profile,
            if (profileEnabled()) CountrySource.profile else CountrySource.account,
        )
    }

    val countrySourceText: String
        get() {
            // With no choice and no profile country, the source reported is the one recorded by
            // the last fetch or kept copy.
            val source = resolveCountrySource()?.second ?: countrySource
            return when (source) {
                CountrySource.chosen -> if (choices.region == null)
                    "Finding your country…"
                else "You chose $countryName for Home."
                CountrySource.profile -> if (profileCountry() == null)
                    "Finding your country…"
                else "$countryName, as your profile says."
                CountrySource.account -> if (profileCountry() == null)
                    "Finding your country…"
                else "$countryName, as your account found from your connection."
                CountrySource.connection -> "$countryName, found from your connection."
                CountrySource.deviceSettings -> "$countryName, from this device's settings."
            }
        }

    val footerText: String
        get() = when {
            countryCode.isEmpty() -> Localizer.localize(
                "Each list is fetched from its own site once a day " +
                    "(The New York Times' through the Calibre Reader server); nothing about you or " +
                    "your libraries is sent. Choose the sources in Settings › Home.",
            )
            // Lists fetched for a country found from the connection, or the account's, say so.
            // Other sources name only the country.
            countrySource == CountrySource.connection || countrySource == CountrySource.account ->
                Localizer.localize(
                    "Lists for %1\$@, found from your connection. Each is fetched from its " +
                        "own site once a day (The New York Times' through the Calibre Reader server); " +
                        "nothing about you or your libraries is sent. Choose the sources in " +
                        "Settings › Home.",
                    countryName(countryCode),
                )
            else -> Localizer.localize(
                "Lists for %1\$@. Each is fetched from its " +
                    "own site once a day (The New York Times' through the Calibre Reader server); " +
                    "nothing about you or your libraries is sent. Choose the sources in " +
                    "Settings › Home.",
                countryName(countryCode),
            )
        }

    // A source the country offers is on unless hidden. Any other source is on only when added.
    fun isSiteEnabled(source: TopListSource): Boolean =
        if (source in availableSites) source !in choices.hidden
        else source in choices.added

    /** Turns a list source on or off. */
    fun setSiteEnabled(source: TopListSource, enabled: Boolean) {
        applyChoices(
            if (source in availableSites) {
                // A source the country already offers is hidden or not.
                choices.copy(
                    hidden = if (enabled) choices.hidden - source else choices.hidden + source,
                )
            } else {
                // One it does not offer is added or not.
                choices.copy(
                    added = if (enabled) choices.added + source else choices.added - source,
                )
            },
        )
        if (enabled) markChanged()
    }

    /** Sets the country chosen for Home, or clears the choice with null. */
    fun setChosenCountry(value: String?) {
        applyChoices(choices.copy(region = value))
        markChanged()
    }

    /** Forgets what the lists fetched with, so the next refresh asks again with what was chosen
     *  instead of keeping today's. */
    private fun markChanged() {
        topListsFetchedAt = null
        // One already running will not take the choice back with it: ask again after it, with
        // what was chosen while it ran.
        if (isRefreshingLists) listsRefreshQueued = true
    }

    /** Keeps a choice and reports it. */
    private fun applyChoices(newChoices: TopListChoices) {
        choices = newChoices
        onChoicesChanged(newChoices)
        onChanged()
    }

    fun setNytApiKey(value: String) {
        // Blank input such as "  " is saved as null, clearing the key.
        val trimmed = value.trim().ifEmpty { null }
        onNytApiKeySaved(trimmed)
        markChanged()
        // A cleared value also clears the message.
        if (trimmed == null) errorMessage = null
        onChanged()
    }

    /** The cache key: the chosen country, the profile's country, [isNytApiKeyMissing], and the
     *  hidden and added sources. */
    fun buildCacheKey(): String {
        // Sources are sorted by name so the same sets always give the same key. With nothing
        // chosen and no profile country it reads "auto||false|[]|[]", assuming isNytApiKeyMissing is
        // false.
        return listOf(
            choices.region ?: "auto",
            profileCountry() ?: "",
            (isNytApiKeyMissing),
            choices.hidden.map { it.name }.sorted(),
            choices.added.map { it.name }.sorted(),
        ).joinToString("|")
    }

    fun getSiteSubtitle(source: TopListSource): String {
        if (!isSiteEnabled(source)) return source.website
        // It was fetched and gave nothing.
        if (source in fetchedSites) return "${source.website} · nothing came today"
        val count = topLists.count { it.source == source.displayName }
        return when (count) {
            0 -> source.website
            1 -> "${source.website} · 1 list"
            else -> "${source.website} · $count lists"
        }
    }

    /** The subtitle for a source: the countries it serves, "Most countries" when there are more
     *  than six. */
    fun getSiteDescription(source: TopListSource): String {
        val countries = TopListFetcher.countriesFor(source)
        return "${source.website} · " + when {
            // Seven or more countries are summed up rather than listed.
            countries.size > 6 -> "Most countries"
            else -> countries.joinToString(", ", transform = ::countryName)
        }
    }

    private fun describeFailure(outcome: LookupOutcome): String {
        return when (outcome) {
            is LookupOutcome.RefusedKey ->
                "The New York Times did not accept the key (HTTP ${outcome.status}). " +
                    "Check it at developer.nytimes.com: the app it belongs to needs the " +
                    "Books API enabled."
            LookupOutcome.NothingListed -> "The New York Times answered with no lists."
            is LookupOutcome.Failed ->
                "The New York Times lists could not be fetched: ${outcome.reason}. " +
                    "They are tried again next time."
        }
    }

    /** Whether there is nothing to show: true when [force] is set or no list is visible. */
    fun hasNoVisibleLists(force: Boolean): Boolean {
        return force || visibleLists.isEmpty()
    }

    /** Whether two moments on the clock belong to the same day. */
    private fun isSameDay(a: Long, b: Long): Boolean {
        // Day boundaries follow the device's current time zone.
        val day = { millis: Long ->
            Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
        }
        return day(a) == day(b)
    }

    /**
     * Loads the lists kept from an earlier launch when they were fetched for the country in use.
     * Their fetch time counts only when the copy was fetched with the current settings; otherwise
     * it is 0, so the lists are fetched again.
     */
    private suspend fun loadKeptLists() {
        // Resolved before the disk read suspends, so the copy is checked against the country in
        // use when the refresh began.
        val country = resolveCountrySource()
        val kept = withContext(Dispatchers.IO) {
            // A missing or unreadable file, or bad JSON, gives null. The function then returns
            // with topListsFetchedAt still null, so the refresh fetches.
            runCatching {
                json.decodeFromString(KeptTopLists.serializer(), keptFile.readText())
            }.getOrNull()
        } ?: return
        // A copy fetched for another country is ignored. When neither the choice nor the profile
        // names a country, a copy for any region is taken.
        if (country != null && country.first != kept.region) return
        topLists = kept.lists
        countryCode = kept.region
        fetchedSites = kept.failed
        countrySource = country?.second ?: kept.origin
            // A copy that does not say where its country came from counts as found from the
            // connection.
            ?: CountrySource.connection
        // Only a copy fetched with the same isNytApiKeyMissing value and the same hidden and added
        // sources keeps its fetch time. When no country is resolved, it must also have come from
        // the connection, the device settings, or an unknown origin.
        val stillRightKind = kept.withNYT == isNytApiKeyMissing &&
            kept.hidden == choices.hidden &&
            kept.added == choices.added &&
            (country != null ||
                kept.origin == null ||
                kept.origin == CountrySource.connection ||
                kept.origin == CountrySource.deviceSettings)
        topListsFetchedAt = if (stillRightKind) kept.fetchedAt else 0L
        onChanged()  // reveal the lists at once; the network may take a moment
    }

    /** Fetches the lists for the given country, or for one found from the connection, and keeps
     *  them on disk. */
    private suspend fun fetchLists(source: Pair<String, CountrySource>?) {
        var resolvedCode = source?.first
        var resolvedSource = source?.second ?: CountrySource.deviceSettings
        if (resolvedCode == null) {
            // No country known: ask where the connection says this is.
            val fromNetwork = topListFetcher.fetchCountry()
            if (fromNetwork != null) {
                resolvedCode = fromNetwork
                resolvedSource = CountrySource.connection
            }
        }
        // Else fall back to the account's country, then to the United States.
        val country = resolvedCode ?: accountCountry()?.ifEmpty { null } ?: "US"
        val apiKey = nytApiKey()
        // The choices are read once before the fetch suspends, so the kept copy records the hidden
        // and added sources this fetch used, even if they change while it runs.
        val fetchedChoices = choices
        val result = topListFetcher.fetchTopLists(
            country = country,
            nytApiKey = apiKey,
            excluded = fetchedChoices.hidden,
            extra = fetchedChoices.added,
            nytDocument = if (apiKey.isNullOrEmpty()) fetchTopListBytes?.let { fetch -> { fetch() ?: ByteArray(0) } } else null,
        )
        val nytOutcome = result.failures[TopListSource.newYorkTimes]
        countryCode = country
        countrySource = resolvedSource
        fetchedSites = result.failures.keys
        errorMessage = if (isNytApiKeyMissing && nytOutcome != null) describeFailure(nytOutcome) else null
        // An empty fetch keeps what is showing.
        if (result.lists.isEmpty()) return
        topLists = result.lists
        val all = isNytApiKeyMissing && nytOutcome == null
        // A failed New York Times fetch is not kept as today's, so the next refresh tries again.
        val fetchedAt = clockMillis()
        // A fetch time of 0 falls on a different day from now, so the next refresh fetches again.
        // It is 0 when isNytApiKeyMissing is true and The New York Times fetch failed.
        topListsFetchedAt = if (!all && isNytApiKeyMissing) 0L else fetchedAt
        val kept = KeptTopLists(
            region = country,
            fetchedAt = fetchedAt,
            lists = result.lists,
            withNYT = all,
            hidden = fetchedChoices.hidden,
            added = fetchedChoices.added,
            failed = result.failures.keys,
            origin = resolvedSource,
        )
        withContext(Dispatchers.IO) {
            // Write failures are dropped, and the fetched lists stay in memory for this launch.
            runCatching {
                // parentFile is null for a bare file name, and then no folder is made.
                keptFile.parentFile?.mkdirs()
                keptFile.writeText(json.encodeToString(KeptTopLists.serializer(), kept))
            }
        }
    }

    /**
     * Refreshes the lists at most once a day, unless [force] is set, the lists are empty or the
     * country changed. A call made while a refresh runs is done after it.
     */
    suspend fun refreshLists(force: Boolean) {
        if (isRefreshingLists) {
            // Folded into one pass after the running one, keeping any force asked for.
            pendingListsRefresh = force || (pendingListsRefresh == true)
            return
        }
        // The first refresh of a launch looks at the kept copy first.
        if (topListsFetchedAt == null) loadKeptLists()
        val source = resolveCountrySource()
        val fetchedAt = topListsFetchedAt
        // Fresh only while both hold: the same local calendar day and under 20 hours old
        // (72,000,000 ms). Fetched at 00:30, checked at 21:00 the same day is 20.5 hours, so it
        // fetches again; fetched at 23:00, checked at 01:00 is a new day, so it fetches again.
        val upToDate = fetchedAt != null &&
            isSameDay(fetchedAt, clockMillis()) &&
            clockMillis() - fetchedAt < 20 * 60 * 60 * 1000L &&
            topLists.isNotEmpty() &&
            (source == null || source.first == countryCode)
        if (upToDate && !force) return

        isRefreshingLists = true
        onChanged()
        // The finally clears the flag even when the fetch throws or is cancelled. The exception
        // still propagates and skips the queued and pending steps below.
        try {
            fetchLists(source)
        } finally {
            isRefreshingLists = false
            onChanged()
        }
        // Choices changed while the fetch ran must be fetched again.
        if (listsRefreshQueued) {
            listsRefreshQueued = false
            // Null makes the pending pass read the kept copy again. A copy whose hidden or added
            // sources differ from the current choices gets a fetch time of 0 and is fetched again.
            topListsFetchedAt = null
        }
        pendingListsRefresh?.let {
            pendingListsRefresh = null
            // Runs after isRefreshingLists is cleared, so this call starts a pass of its own
            // instead of being queued again.
            refreshLists(it)
        }
    }

}
