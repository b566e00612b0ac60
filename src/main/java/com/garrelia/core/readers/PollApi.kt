package com.garrelia.core.readers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PollApi {

/*
 * The poll endpoints (`/v1/clubs/{id}/polls` and the close action).
 */

/** Open a poll in a club; `hours` is left out when null. */
suspend fun createPoll(client: ReadersClient, clubId: Int, question: String, options: List<String>, multiple: Boolean, hours: Int?) =
	client.request("POST", "v1/clubs/$clubId/polls",
		body = buildJsonObject {
			put("question", question)
			// Options are sent as a JSON array of strings, in the order given.
			put("options", JsonArray(options.map { JsonPrimitive(it) }))
			put("multiple", multiple)

			// A null hours value leaves the key out rather than sending JSON null.
			hours?.let { put("hours", it) }
		},
		serializer = ReadersPollAsked.serializer())

/** Close a poll - end it now. */
suspend fun closePoll(client: ReadersClient, pollId: Int, clubId: Int) =
	client.request("POST", "v1/clubs/$clubId/polls/$pollId/close", serializer = ReadersPoll.serializer())
}
