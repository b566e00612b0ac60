/*
 * Wraps the quiz, activity and rules endpoints as suspend calls on a ReadersClient. Each call
 * supplies a method, a path, an optional JSON body or query, and a serializer, and returns the
 * decoded reply. The play and offer calls use the client's request timeout, while the pack
 * download and offline upload use its slow timeout. The activity and rules calls pass no timeout.
 * A shared Json instance encodes the offline plays and activity days into request bodies.
 */
package com.garrelia.core.readers

import com.garrelia.core.home.ActivityDay
import java.time.ZoneId
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

object QuizApi {

suspend fun fetchOffer(client: ReadersClient): QuizOffer {
    return client.request(
        "GET",
        "v1/quiz",
        serializer = QuizOffer.serializer(),
        timeoutMillis = client.requestTimeoutMillis(),
    )
}

/**
 * Uses the client's request timeout.
 */
suspend fun startQuiz(client: ReadersClient, questions: Int, language: String, edition: String): QuizPlay {
    return client.request(
        "POST",
        "v1/quiz/plays",
        buildJsonObject {
            put("questions", questions)
            put("language", language)
            put("edition", edition)
        },
        serializer = QuizPlay.serializer(),
        timeoutMillis = client.requestTimeoutMillis(),
    )
}

suspend fun submitAnswer(client: ReadersClient, playId: Int, question: Int, choice: Int): QuizAnswer {
    return client.request(
        "POST",
        "v1/quiz/plays/$playId/answers",
        buildJsonObject {
            put("question", question)
            put("choice", choice)
        },
        serializer = QuizAnswer.serializer(),
        timeoutMillis = client.requestTimeoutMillis(),
    )
}

suspend fun finishQuiz(client: ReadersClient, playId: Int, answers: Map<Int, Int>, hinted: Set<Int>): QuizResult {
    return client.request(
        "POST",
        "v1/quiz/plays/$playId/finish",
        buildJsonObject {
            // JSON object keys must be strings, so each question number is written as a string key
            // with its choice as the value; e.g. {3=1, 7=0} becomes {"3":1,"7":0}.
            put("answers", buildJsonObject { answers.forEach { (q, c) -> put(q.toString(), JsonPrimitive(c)) } })
            // Hinted questions are sorted ascending, so the same set always yields the same array;
            // e.g. {5, 2} becomes [2,5].
            put("hinted", buildJsonArray { hinted.sorted().forEach { add(JsonPrimitive(it)) } })
        },
        serializer = QuizResult.serializer(),
        timeoutMillis = client.requestTimeoutMillis(),
    )
}

suspend fun submitHint(client: ReadersClient, playId: Int, question: Int) {
    // The reply is decoded as a plain JSON object and then discarded, so this returns Unit.
    client.request(
        "POST",
        "v1/quiz/plays/$playId/hints",
        buildJsonObject { put("question", question) },
        serializer = JsonObject.serializer(),
        timeoutMillis = client.requestTimeoutMillis(),
    )
}

/**
 * Ignores unknown keys when decoding and still writes properties that hold default values when
 * encoding.
 */
val json: Json = Json { configureJson(this) }
private fun configureJson(builder: JsonBuilder) { builder.ignoreUnknownKeys = true; builder.encodeDefaults = true }

/** Fetches the quiz pack for an edition and language; [have] is sent along when given. */
suspend fun fetchQuizPack(client: ReadersClient, edition: String, language: String, have: String? = null, onProgress: ((Double) -> Unit)? = null): QuizPack? {
    // have joins the query only when it is non-null, so have = null sends just edition and
    // language.
    val query = mapOf("edition" to edition, "language" to language) +
        listOfNotNull(have?.let { "have" to it })
    // Uses the slow timeout, passes onProgress through to the client, and converts the reply with
    // toQuizPack.
    return client.request("GET", "v1/quiz/pack", query = query, serializer = QuizPackReply.serializer(), timeoutMillis = client.slowRequestTimeoutMillis, onProgress = onProgress).toQuizPack()
}

suspend fun postOfflineQuizPlays(client: ReadersClient, plays: List<OfflineQuizPlay>): OfflineQuizReply =
    client.request("POST", "v1/quiz/offline",
        body = JsonObject(mapOf("plays" to json.encodeToJsonElement(ListSerializer(OfflineQuizPlay.serializer()), plays))),
        serializer = OfflineQuizReply.serializer(),
        timeoutMillis = client.slowRequestTimeoutMillis)

/**
 * timeZone defaults to the id of the JVM's system default zone.
 */
suspend fun postActivity(client: ReadersClient, days: List<ActivityDay>, timeZone: String = ZoneId.systemDefault().id): QuizActivity {
    val body = JsonObject(mapOf(
        "days" to json.encodeToJsonElement(ListSerializer(ActivityDay.serializer()), days).jsonArray,
        "timeZone" to JsonPrimitive(timeZone),
    ))
    // No timeoutMillis is passed, so the client's own default applies.
    return client.request("PUT", "v1/me/activity", body = body, serializer = QuizActivity.serializer())
}

/**
 * The reply is requested as raw JSON and handed to ReadersRules.fromJson to be interpreted.
 */
suspend fun fetchRules(client: ReadersClient): ReadersRules =
    ReadersRules.fromJson(client.request("GET", "v1/rules", serializer = JsonElement.serializer()))
}
