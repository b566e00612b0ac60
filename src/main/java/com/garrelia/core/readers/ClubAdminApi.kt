package com.garrelia.core.readers

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ClubAdminApi {

/** Every club, optionally narrowed by a search [query] that is sent as `q`. */
suspend fun listClubs(client: ReadersClient, query: String): List<ReadersClub> {
  // An empty query sends no `q` parameter at all, so the server gets an unfiltered listing rather
  // than a search for the empty string.
  val parameters = if (query.isEmpty()) emptyMap() else mapOf("q" to query)
  return client.request("GET", "v1/admin/clubs", query = parameters, serializer = AllClubs.serializer()).clubs
}

/** Creates a club, naming [owner] only when it is non-blank after trimming.
 *  Returns the new club. */
suspend fun createClub(
  client: ReadersClient,
  name: String,
  about: String,
  isOpen: Boolean,
  isListed: Boolean,
  owner: String?,
): ReadersClub {
  val body = buildJsonObject {
    // The listing flag goes out under the JSON key "standing", not under a name matching isListed.
    put("name", name); put("about", about); put("open", isOpen); put("standing", isListed)
    // A null, empty or whitespace-only owner leaves the "owner" key out entirely. A non-blank
    // owner is sent trimmed.
    owner?.trim()?.takeUnless { it.isEmpty() }?.let { put("owner", it) }
  }
  // The reply is decoded through ClubMemberCountSerializer, so a `members` array becomes a count
  // plus `memberDetails`.
  return client.request(
    "POST",
    "v1/admin/clubs",
    body,
    serializer = ClubMemberCountSerializer,
  )
}

/** Sends an approve or decline answer for the club. */
suspend fun answerJoinRequest(client: ReadersClient, clubId: Int, approve: Boolean) {
  client.requestJson(
    "POST", "v1/admin/clubs/$clubId/answer",
    buildJsonObject { put("approve", approve) },
  )
}

/** Deletes a club. */
suspend fun deleteClub(client: ReadersClient, clubId: Int) {
  client.send("DELETE", "v1/admin/clubs/$clubId")
}

/** Adds a member by email in the given role. */
suspend fun addMember(client: ReadersClient, email: String, role: String, clubId: Int) {
  client.requestJson(
    "POST", "v1/admin/clubs/$clubId/members",
    buildJsonObject { put("email", email); put("role", role) },
  )
}

/** Changes a member's role. */
suspend fun changeMemberRole(client: ReadersClient, role: String, memberId: Int, clubId: Int) {
  client.requestJson(
    "PATCH", "v1/admin/clubs/$clubId/members/$memberId",
    buildJsonObject { put("role", role) },
  )
}

/** Invites a user (by numeric id) to a club. */
suspend fun inviteUser(client: ReadersClient, userId: Int, clubId: Int) {
  client.requestJson(
    "POST", "v1/clubs/$clubId/invite",
    buildJsonObject { put("user", userId) },
  )
}

/** Removes a member from the club. */
suspend fun removeMember(client: ReadersClient, memberId: Int, clubId: Int) {
  client.send("DELETE", "v1/admin/clubs/$clubId/members/$memberId")
}
}
