package com.garrelia.core.readers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object SyncApi {

/*
 * Calls to the sync registry (`/v1/sync`).
 */

/** The whole registry. */
suspend fun getSyncState(client: ReadersClient) =
	client.request("GET", "v1/sync", serializer = SyncState.serializer())

/**
 * Push our records.
 */
suspend fun pushSync(client: ReadersClient, device: String, name: String, items: List<SyncChange>) =
	client.request(
		"POST", "v1/sync/push",
		body = buildJsonObject {
			put("device", device)
			put("name", name)
			// An empty list still sends an empty items array.
			put("items", JsonArray(items.map { it.toJsonObject() }))
		},
		serializer = SyncPushResult.serializer())

/**
 * Fetch what changed after `since`, at most `limit` items when one is given.
 */
suspend fun fetchChanges(client: ReadersClient, device: String, since: Int, limit: Int? = null) =
	client.request(
		"GET", "v1/sync/changes",
		query = buildMap {
			put("device", device)
			// The query carries only text, so numbers are sent in decimal form.
			put("since", since.toString())
			// The limit key is left out of the query entirely when none is given.
			limit?.let { put("limit", it.toString()) }
		},
		serializer = SyncChanges.serializer())

/** Erase the account's registry. */
suspend fun clearSync(client: ReadersClient) {
	// The response is decoded as a plain object and dropped, so this returns nothing.
	client.request("DELETE", "v1/sync", serializer = JsonObject.serializer())
}
}
