package com.garrelia.core.readers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ClubReadingApi {

/** The books being read, from `v1/reading/books`. */
suspend fun getReadingBooks(client: ReadersClient): List<ClubBookEntry> =
  client.request("GET", "v1/reading/books", serializer = ClubEntries.serializer()).books

suspend fun getClubReading(client: ReadersClient, clubId: Int): ClubReading =
  client.request("GET", "v1/clubs/$clubId/reading", serializer = ClubReading.serializer())

/** Sets the club's book: title, authors and the chapter list (each chapter's title and start). */
suspend fun chooseClubBook(
  client: ReadersClient,
  clubId: Int, title: String, authors: List<String>, chapters: List<ClubBook.Chapter>,
): ClubBook {
  val body = buildJsonObject {
    put("title", title)
    put("authors", JsonArray(authors.map { JsonPrimitive(it) }))
    // Only the title and start of each chapter are sent, in list order.
    put("chapters", JsonArray(chapters.map { c ->
      buildJsonObject {
        put("title", c.title)
        put("start", c.start)
      }
    }))
  }
  return client.request("PUT", "v1/clubs/$clubId/reading", body, serializer = ClubChosen.serializer()).book
}

/** Clears the club's reading. */
suspend fun clearClubReading(client: ReadersClient, clubId: Int) {
  // The reply is read as a JSON object only to complete the call; its contents are discarded.
  client.request("DELETE", "v1/clubs/$clubId/reading", serializer = JsonObject.serializer())
}

/** Moves this member's place in the book; `share` is clamped to 0..1. */
suspend fun setReadingPlace(client: ReadersClient, clubId: Int, share: Double): ClubReading.Place {
  // Out-of-range shares are clamped before sending, so 1.3 is sent as 1.0 and -0.2 as 0.0.
  val body = buildJsonObject { put("share", share.coerceIn(0.0, 1.0)) }
  return client.request("PUT", "v1/clubs/$clubId/reading/place", body, serializer = ClubReading.Place.serializer())
}

// ── Shared notes ────────────────────────────────────────────────────────────

/** The club's shared notes. */
suspend fun getClubNotes(client: ReadersClient, clubId: Int): List<ClubNote> =
  client.request("GET", "v1/clubs/$clubId/reading/notes", serializer = ClubNotes.serializer()).notes

/** Uploads `notes` together with the keys of the `removed` ones in one request. */
suspend fun updateClubNotes(client: ReadersClient, clubId: Int, notes: List<ClubNote.SharedNote>, removed: List<String>) {
  // Notes and removed keys travel in one body, so both lists are sent even when one is empty.
  val body = buildJsonObject {
    put("notes", JsonArray(notes.map { it.toJsonObject() }))
    put("removed", JsonArray(removed.map { JsonPrimitive(it) }))
  }
  client.request("POST", "v1/clubs/$clubId/reading/notes", body, serializer = JsonObject.serializer())
}

/** Posts `text` in a chapter; `ref`, when given, attaches a note to the post. */
suspend fun createChapterPost(
  client: ReadersClient,
  chapterId: Int, clubId: Int, text: String, ref: ClubPost.NoteRef? = null,
): ClubPost {
  val body = buildJsonObject {
    put("text", text)
    // The note object is added only for a non-null ref; otherwise the body has no note key at all.
    if (ref != null) put("note", buildJsonObject {
      put("id", ref.id)
      put("author", ref.author)
    })
  }
  return client.request("POST", "v1/clubs/$clubId/reading/chapters/$chapterId/posts", body, serializer = ClubWritten.serializer()).post
}

/** Hides or unhides a post. */
suspend fun setPostHidden(client: ReadersClient, postId: Int, clubId: Int, hidden: Boolean) {
  val body = buildJsonObject { put("hidden", hidden) }
  // The same endpoint both hides and unhides; the flag chooses which.
  client.request("POST", "v1/clubs/$clubId/reading/posts/$postId/hide", body, serializer = JsonObject.serializer())
}

/** A page of a chapter's posts, at most `limit`; `before` is sent only when set. */
suspend fun getChapterPosts(
  client: ReadersClient,
  clubId: Int, chapterId: Int, limit: Int, before: Int? = null,
): ClubPostsPage =
  client.request(
    "GET", "v1/clubs/$clubId/reading/chapters/$chapterId/posts",
    query = buildMap {
      put("limit", limit.toString())
      // The before key is left out of the query when null rather than sent empty, so the request
      // then carries only limit.
      if (before != null) put("before", before.toString())
    },
    serializer = ClubPostsPage.serializer(),
  )

/** Adds (`on = true`) or removes an emoji reaction on a post; returns the post's reactions. */
suspend fun reactToPost(client: ReadersClient, emoji: String, on: Boolean, postId: Int, clubId: Int): List<ClubPost.Reaction> {
  val body = buildJsonObject {
    put("emoji", emoji)
    put("on", on)
  }
  // The post's full reaction list is returned, not just the emoji that changed.
  return client.request("POST", "v1/clubs/$clubId/reading/posts/$postId/react", body, serializer = ClubReactions.serializer()).reactions
}

/** Marks or unmarks a post as a spoiler. */
suspend fun setPostSpoiler(client: ReadersClient, postId: Int, clubId: Int, spoiler: Boolean) {
  val body = buildJsonObject { put("spoiler", spoiler) }
  client.request("POST", "v1/clubs/$clubId/reading/posts/$postId/spoiler", body, serializer = JsonObject.serializer())
}

/** Deletes a post. */
suspend fun deletePost(client: ReadersClient, postId: Int, clubId: Int) {
  client.request("DELETE", "v1/clubs/$clubId/reading/posts/$postId", serializer = JsonObject.serializer())
}

/** The emojis offered for reactions. */
val reactionEmojis: List<String> = listOf("👍", "❤\uFE0F", "😂", "😮", "😢", "🔥", "🎉", "🤔", "📖")
}
