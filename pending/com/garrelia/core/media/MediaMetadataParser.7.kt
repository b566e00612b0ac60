package com.garrelia.core.media

import com.garrelia.core.RegexFactory
import com.garrelia.core.notes.HttpClient
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

// This file shows part 7 of 13 of the class MediaMetadataParser. This part searches Wikidata for
// entities matching a query, keeps those of the wanted kinds, and reads their labels.
// Members used here, declared in other parts:
//   private suspend fun requestJsonObject(url: String, params: Map<String, String>, headers: Map<String, String>): JsonObject
//   private fun JsonElement?.asJsonObject(): JsonObject?
//   private fun JsonElement?.asObjectList(): List<JsonObject>
//   private fun JsonElement?.asTrimmedText(): String?
//   private fun extractClaimIds(entity: JsonObject, property: String): List<String>
//   private fun pickLabel(entity: JsonObject?, language: String): String?
//   private fun parseWikidata(entity: JsonObject, kind: MediaKind2, language: String, labels: Map<String, String>): MediaMetadataResult?
//   private fun escapeSearchTerm(term: String): CharSequence
class MediaMetadataParser(private val httpClient: HttpClient) {

    private suspend fun searchEntities(
        query: MediaMetadataQuery,
        options: MediaMetadataOptions,
    ): List<MediaMetadataResult> {
        val language = options.language ?: "en"
        val classes = classesByType[query.kind].orEmpty()
        // Sorting keeps the search string the same for the same class set.
        val classFilter = classes.sorted().joinToString("|") { escapeSearchTerm(it) }
        val headers = mapOf("User-Agent" to "MediaApp/1.0 ( https://media-app.example )")
        val searchData = requestJsonObject(
            url = "https://www.wikidata.org/w/api.php",
            params = mapOf(
                "action" to "query",
                "list" to "search",
                "srsearch" to "${query.trimmedTitle} haswbstatement:$classFilter",
                "srnamespace" to "0",
                "srlimit" to "15",
                "format" to "json",
            ),
            headers = headers,
        )
        val titles = searchData["query"].asJsonObject()?.get("search").asObjectList()
            .mapNotNull { it["title"].asTrimmedText() }
        // With no search hits the entity request is skipped.
        if (titles.isEmpty()) return emptyList()
        val entityData = requestJsonObject(
            url = "https://www.wikidata.org/w/api.php",
            params = mapOf(
                "action" to "wbgetentities",
                "ids" to titles.joinToString("|"),
                "props" to "claims|labels",
                "languages" to "$language|en|mul",
                "format" to "json",
            ),
            headers = headers,
        )
        // A response without "entities" counts as empty.
        val entities = entityData["entities"].asJsonObject() ?: JsonObject(emptyMap())
        // Results keep search order; titles missing from the response are dropped.
        val fullEntities = titles.mapNotNull { entities[it].asJsonObject() }
        // Only entities with a P31 id in the kind's class set remain; a kind without classes keeps
        // nothing.
        val filteredEntities = fullEntities.filter { entity ->
            extractClaimIds(entity, "P31").any { it in classes }
        }
        if (filteredEntities.isEmpty()) return emptyList()

        // A list rather than a set keeps first-seen order and allows subList; the membership check
        // prevents duplicates.
        val relatedEntityIds = mutableListOf<String>()
        for (entity in filteredEntities) {
            for (property in listOf("P57", "P170", "P175", "P161", "P136", "P272", "P449", "P264")) {
                // P161 keeps up to 8 ids per entity, every other property up to 3.
                val limit = if (property == "P161") 8 else 3
                extractClaimIds(entity, property).take(limit).forEach { id ->
                    if (id !in relatedEntityIds) relatedEntityIds.add(id)
                }
            }
        }
        val entityLabels = mutableMapOf<String, String>()
        // Labels are fetched for at most 200 ids, 50 per request; for 130 ids the chunks are 0–49,
        // 50–99 and 100–129.
        for (chunkIndex in 0 until minOf(relatedEntityIds.size, 200) step 50) {
            val chunk = relatedEntityIds.subList(
                chunkIndex,
                minOf(chunkIndex + 50, relatedEntityIds.size),
            )
            val labelData = try {
                requestJsonObject(
                    url = "https://www.wikidata.org/w/api.php",
                    params = mapOf(
                        "action" to "wbgetentities",
                        "ids" to chunk.joinToString("|"),
                        "props" to "labels",
                        "languages" to "$language|en|mul",
                        "format" to "json",
                    ),
                    headers = headers,
                )
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; the generic catch below
                // would otherwise swallow it.
                throw exception
            } catch (exception: Exception) {
                // A failed chunk is skipped, so its ids simply get no label and the other chunks
                // still load.
                continue
            }
            val labelEntities = labelData["entities"].asJsonObject() ?: JsonObject(emptyMap())
            labelEntities.forEach { (id, element) ->
                pickLabel(element.asJsonObject(), language)?.let { label ->
                    entityLabels[id] = label
                }
            }
        }
        return filteredEntities.mapNotNull { entity ->
            parseWikidata(entity, query.kind, language, entityLabels)
        }
    }

    private class HttpStatusException(val status: Int) : Exception()

    private class InvalidResponseException : Exception()

    companion object {
        private val dateFormatter = DateTimeFormatter.ofPattern("uuuuMMddHHmmss.SSSSSS")

        private val classesByType = mapOf(
            MediaKind2.AUDIO to setOf("Q482994", "Q134556", "Q7366", "Q105543609"),
            MediaKind2.VIDEO to setOf("Q11424", "Q226730", "Q93204", "Q506240", "Q17389176", "Q986708", "Q21191270"),
            MediaKind2.IMAGE to setOf("Q3305213", "Q93184", "Q125191", "Q18593264", "Q40231"),
            MediaKind2.DOCUMENT to setOf("Q571", "Q47461344", "Q478798", "Q1266946", "Q49848", "Q8261", "Q732577"),
        )

        /**
         * Strips a trailing counter such as " (2)".
         */
        private val duplicateSuffixPattern = RegexFactory.toRegex("""\s*\(\d+\)$""")

        /**
         * "CD2-05" yields groups "2" and "05".
         */
        private val discPattern = Regex("""^(?:CD|DVD)?(\d+)[-.](\d+)$""", RegexOption.IGNORE_CASE)

        /**
         * Accepts forms like "1.", ".5" and "-3e4".
         */
        private val numberPattern = Regex("""^[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?$""")

        private val idPattern = Regex("""^Q\d+$""")

        /**
         * Unanchored, so it finds four digits anywhere in the text.
         */
        private val yearPattern = Regex("""\d{4}""")
    }
}
