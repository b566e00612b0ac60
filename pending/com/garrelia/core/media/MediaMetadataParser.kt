package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import com.garrelia.core.notes.HttpTransport
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale

class MediaMetadataParser(
    private val noteStore: HttpClient = storeOf(),
) {
    private class HttpStatusException(val status: Int) : Exception()
    private class InvalidResponseException : Exception()

    suspend fun findMatch(
        source: MetadataSource,
        query: MediaMetadataQuery,
        options: MediaMetadataOptions,
    ): SourceOutcome {
        /**
         * Each guard returns an empty outcome for this source without searching.
         */
        if (query.isTitleEmpty) return SourceOutcome(source)
        if (query.kind !in source.supportedKinds()) return SourceOutcome(source)
        if (!options.isUsable(source)) return SourceOutcome(source)

        return searchBySource(source, query, options)
    }

    companion object {
        private val client: HttpTransport by lazy { createClient() }
        /**
         * Whole-string signed decimal with optional exponent: accepts "-1.5e3", "7." and ".5",
         * rejects "" and "1e".
         */
        private val numberPattern = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")
        private val copyrightPattern = RegexFactory.toRegex("^[℗©\\s\\d]+")
        private val duplicateSuffixPattern = RegexFactory.toRegex("\\s*\\(\\d+\\)$")
        /**
         * Matches labels such as "CD1-03" or "2.14", capturing 1 and 03; the CD/DVD prefix is
         * optional and case-insensitive.
         */
        private val discPattern = Regex("^(?:CD|DVD)?(\\d+)[-.](\\d+)$", RegexOption.IGNORE_CASE)
        /**
         * Locale.US keeps month abbreviations English, so "5 mar 2021" parses under any device
         * locale.
         */
        private val dateFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
            .parseCaseInsensitive()
            .appendPattern("d MMM uuuu")
            .toFormatter(Locale.US)
        private val yearPattern = RegexFactory.toRegex("\\s*\\([^)]*\\)")

        private val classesByType = mapOf(
            MediaType2.movie to setOf("Q11424", "Q202866", "Q24869", "Q506240", "Q93204", "Q229390", "Q17123180", "Q20650540"),
            MediaType2.series to setOf("Q5398426", "Q581714", "Q63952888", "Q1259759", "Q117467246", "Q526877", "Q15416"),
            MediaType2.album to setOf("Q482994", "Q208569", "Q209939", "Q222910", "Q169930", "Q4176708", "Q24672043", "Q1259759"),
            MediaType2.audiobook to setOf("Q106833"),
        )

        private val idPattern = Regex("[、,，/]")
    }
}
