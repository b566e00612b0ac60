/*
 * Sends exported highlights to Readwise and Notion, reads highlights back from both, and turns
 * failures into user-facing messages. Every call goes through the caller's HttpClient. Responses
 * outside 2xx become SyncError: a 401 or 403 is always Refused, and any other status is Answered
 * with whatever message the body held. The read paths follow cursors until the service reports no
 * more pages or a fixed page cap is reached, then return the flattened ClippingsParser.Entry list.
 */
package com.garrelia.core.notes

import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.primitiveString
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull

object NoteRequest {
    /**
     * Refused carries nothing; Answered keeps the HTTP status and an optional server message that
     * describeError shows verbatim.
     */
    sealed class SyncError : Exception() {
        data object Refused : SyncError()
        data class Answered(val status: Int, val said: String?) : SyncError()
    }

    /**
     * Send [books] to Readwise in chunks. Throws [SyncError.Refused] on an
     * auth refusal (401/403) and [SyncError.Answered] on any other refusal.
     * Returns how many highlights were sent.
     */
    suspend fun sendHighlights(
        books: List<ExportedBook>,
        token: String,
        client: HttpClient,
    ): Int {
        // Records are built once for all books and then sliced, so chunk boundaries can fall in
        // the middle of a book.
        val records = NoteExporter.toHighlightJson(books)
        var sent = 0
        var i = 0
        // Slices are at most 1000 records long, so 2500 records go out as three POSTs of 1000,
        // 1000 and 500, returning 2500. An empty list sends nothing and returns 0.
        while (i < records.size) {
            val chunk = records.subList(i, minOf(i + 1000, records.size))
            val body = buildJsonObject {
                put("highlights", JsonArray(chunk))
            }.let { JsonFormatter.format(it) }.toByteArray()

            val response = client.send(
                HttpCall(
                    url = "https://readwise.io/api/v2/highlights/",
                    method = "POST",
                    headers = mapOf(
                        "Authorization" to "Token $token",
                        "Content-Type" to "application/json",
                    ),
                    body = body,
                )
            )
            // A failing chunk throws before sent is updated, so earlier chunks stay on the server
            // while the caller gets an exception rather than a partial count.
            checkResponse(response)
            sent += chunk.size
            i += 1000
        }
        return sent
    }

    // ─── Notion ───────────────────────────────────────────────────────

    /**
     * Create a new page under [parent] holding [book]'s highlights,
     * with longer books continued across extra append calls. Returns the new
     * page's URL.
     */
    suspend fun createPage(
        book: ExportedBook,
        token: String,
        parent: String,
        client: HttpClient,
    ): String? {
        val payload = NoteExporter.toNotionPage(book, parent)
        val response = client.send(notionRequest("pages", "POST", token, payload.page))
        // The page is created before any appends. If a later PATCH fails, the page already exists
        // with only the first part of the highlights.
        checkResponse(response)

        val created = parseObject(response.body)
        // A 2xx reply without an id is still treated as a failure. It carries the success status
        // and no message.
        val id = created?.get("id")?.primitiveString()
            ?: throw SyncError.Answered(response.status, null)
        // The appends run in order against the new page id, so the content is continued in
        // sequence.
        for (append in payload.more) {
            val body = buildJsonObject {
                put("children", JsonArray(append))
            }.let { JsonFormatter.format(it) }.toByteArray()
            checkResponse(client.send(notionRequest("blocks/$id/children", "PATCH", token, body)))
        }
        // This can be null even after success when the reply has no url field.
        return created?.get("url")?.primitiveString()
    }

    // ─── Shared ───────────────────────────────────────────────────────

    /** Turn a failure into a message for the user. */
    fun describeError(e: Throwable, service: String): String = when (e) {
        is SyncError.Refused ->
            Localizer.localize(
                "%1\$@ did not take the token. Check it in Settings › Readwise & Notion.",
                service,
            )
        is SyncError.Answered -> {
            // A 404 from Notion gets a hint on connecting the page.
            if (service == "Notion" && e.status == 404) {
                // This only fires when service is exactly "Notion". A 404 from another service
                // falls through to the generic text.
                Localizer.localize(
                    "Notion could not find the page. In Notion, open the page’s ••• menu › Connections and add your connection, then try again.",
                )
            } else {
                // When the server gave no message, the text falls back to the status, for example
                // "error 500".
                Localizer.localize("%1\$@ answered: %2\$@", service, e.said ?: "error ${e.status}")
            }
        }
        else -> e.localizedMessage ?: e.toString()
    }

    /** "1 highlight sent to Readwise." / "3 highlights sent to Readwise." */
    fun highlightsSentMessage(n: Int): String = if (n == 1) {
        Localizer.localize("1 highlight sent to Readwise.")
    } else {
        // Zero also takes the plural form.
        Localizer.localize("%1\$@ highlights sent to Readwise.", n)
    }

    // Collect the highlights held in the child pages of a Notion page.
    suspend fun collectBlocks(
        token: String,
        pageId: String,
        client: HttpClient,
    ): List<ClippingsParser.Entry> {
        val highlights = mutableListOf<ClippingsParser.Entry>()
        // Only the direct children of pageId are scanned, and only child_page blocks count. A
        // child with no id or no title is skipped without an error.
        for (child in fetchBlockChildren(client, token, pageId)) {
            if (child["type"]?.primitiveString() != "child_page") continue
            val childId = child["id"]?.primitiveString() ?: continue
            val title = child["child_page"]
                ?.let { it as? JsonObject }
                ?.get("title")
                ?.primitiveString()
                ?: continue
            // Each child page costs its own paged fetch, so request count grows with the number of
            // child pages.
            val nested = fetchBlockChildren(client, token, childId)
            // The child page's title is passed as the fallback title for its parsed blocks.
            highlights.addAll(HighlightParser.parseNotionBlocks(nested, fallbackTitle = title))
        }
        return highlights
    }

    /** Pull back the highlights Readwise already holds. */
    suspend fun fetchHighlights(token: String, client: HttpClient): List<ClippingsParser.Entry> {
        val highlights = mutableListOf<ClippingsParser.Entry>()
        var cursor: String? = null
        var pages = 0
        // The cap is 200 requests. pages only grows after a cursor is followed, so the loop sends
        // at most 200 export calls.
        while (pages < 200) {
            val suffix = cursor?.let { "?pageCursor=${URLEncoder.encode(it, "UTF-8")}" } ?: ""
            val response = client.send(
                HttpCall(
                    url = "https://readwise.io/api/v2/export/" + suffix,
                    headers = mapOf("Authorization" to "Token $token"),
                )
            )
            // Unlike checkResponse, this path ignores the body, so Answered never carries a server
            // message here.
            if (response.status !in 200..299) {
                if (response.status == 401 || response.status == 403) {
                    throw SyncError.Refused
                } else {
                    throw SyncError.Answered(response.status, null)
                }
            }

            // An unparsable or non-object body yields no results and no cursor, which ends the
            // loop quietly.
            val obj = parseObject(response.body) ?: JsonObject(emptyMap())
            for (book in (obj["results"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()) {
                // readable_title is preferred over title. If both are missing, the book's
                // highlights are all dropped by the empty-title check below.
                val title = book["readable_title"]?.primitiveString()
                    ?: book["title"]?.primitiveString()
                    ?: ""
                val author = book["author"]?.primitiveString()
                for (h in (book["highlights"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()) {
                    val text = h["text"]?.primitiveString()
                    if (text.isNullOrEmpty() || title.isEmpty()) continue
                    val note = h["note"]?.primitiveString()?.takeIf { it.isNotEmpty() }
                    // Only a numeric location is kept. A string such as "12" is ignored, while 12
                    // becomes the single-point range 12..12.
                    val location = (h["location"] as? JsonPrimitive)
                        ?.takeIf { !it.isString }
                        ?.intOrNull
                    val addedAt = h["highlighted_at"]
                        ?.primitiveString()
                        ?.let { HighlightParser.parseTimestamp(it) }
                    val locationRange = location?.let { it..it }
                    highlights.add(
                        ClippingsParser.Entry(
                            title = title,
                            author = author,
                            quote = text,
                            note = note,
                            page = null,
                            location = locationRange,
                            added = addedAt,
                        )
                    )
                }
            }

            val nextRaw = obj["nextPageCursor"] as? JsonPrimitive
            cursor = nextRaw?.let {
                // A cursor may come back as a string or an integer; both are normalized to text
                // before being URL-encoded on the next request.
                if (it.isString) it.content else it.intOrNull?.toString()
            }
            if (cursor == null) break
            pages++
        }
        return highlights
    }

    private fun checkResponse(response: HttpResponse) {
        if (response.status in 200..299) return
        // Auth failures are separated out before the body is read.
        if (response.status == 401 || response.status == 403) throw SyncError.Refused
        val initialObj = parseObject(response.body)
        // The message field is preferred over detail. Both are missing, or the body is not JSON,
        // gives a null message.
        throw SyncError.Answered(
            response.status,
            initialObj?.let { obj ->
                obj["message"]?.primitiveString() ?: obj["detail"]?.primitiveString()
            },
        )
    }

    /**
     * Any parse error or non-object JSON yields null instead of throwing.
     */
    private fun parseObject(body: ByteArray): JsonObject? = runCatching {
        Json.parseToJsonElement(body.toString(Charsets.UTF_8)) as? JsonObject
    }.getOrNull()

    private fun notionRequest(path: String, method: String, token: String, body: ByteArray?): HttpCall {
        val headers = buildMap {
            put("Authorization", "Bearer $token")
            put("Notion-Version", "2022-06-28")
            // GET calls pass a null body, so they carry no Content-Type.
            if (body != null) put("Content-Type", "application/json")
        }
        return HttpCall(
            url = "https://api.notion.com/v1/" + path,
            method = method,
            headers = headers,
            body = body,
        )
    }

    private suspend fun fetchBlockChildren(
        client: HttpClient,
        token: String,
        blockId: String,
    ): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        var cursor: String? = null
        var pages = 0
        // Each request asks for 100 blocks, and at most 100 requests are made per block.
        while (pages < 100) {
            val query = buildString {
                append("page_size=100")
                cursor?.let { append("&start_cursor=").append(URLEncoder.encode(it, "UTF-8")) }
            }
            val response = client.send(
                notionRequest("blocks/$blockId/children?$query", "GET", token, null)
            )
            if (response.status !in 200..299) {
                if (response.status == 401 || response.status == 403) throw SyncError.Refused
                val errObj = parseObject(response.body)
                // Only the message field is read here, not detail.
                throw SyncError.Answered(response.status, errObj?.get("message")?.primitiveString())
            }
            val obj = parseObject(response.body) ?: JsonObject(emptyMap())
            val results = (obj["results"] as? JsonArray).orEmpty()
            out.addAll(results.mapNotNull { it as? JsonObject })
            val hasMore = (obj["has_more"] as? JsonPrimitive)?.booleanOrNull == true
            val next = obj["next_cursor"]?.primitiveString()
            // The loop stops unless has_more is literally true and a next_cursor string is
            // present.
            if (!hasMore || next == null) break
            cursor = next
            pages++
        }
        return out
    }
}
