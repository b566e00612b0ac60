package com.garrelia.core.readers

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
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
 * Every call here uses the client's request timeout.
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
            // JSON object keys must be strings, so {3: 1} is sent as {"3": 1}.
            put("answers", buildJsonObject { answers.forEach { (q, c) -> put(q.toString(), JsonPrimitive(c)) } })
            // Sorted for a stable order, e.g. {5, 2} is sent as [2, 5].
            put("hinted", buildJsonArray { hinted.sorted().forEach { add(JsonPrimitive(it)) } })
        },
        serializer = QuizResult.serializer(),
        timeoutMillis = client.requestTimeoutMillis(),
    )
}

suspend fun submitHint(client: ReadersClient, playId: Int, question: Int) {
    // The reply is decoded as a generic object and discarded; only failure surfaces.
    client.request(
        "POST",
        "v1/quiz/plays/$playId/hints",
        buildJsonObject { put("question", question) },
        serializer = JsonObject.serializer(),
        timeoutMillis = client.requestTimeoutMillis(),
    )
}
}
