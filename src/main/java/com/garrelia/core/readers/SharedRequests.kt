/*
 * Wraps the v1/shared endpoints of a ReadersClient as suspend functions. Most of them build a JSON
 * body or a query map, call client.request with a serializer for the reply, and destructure the
 * decoded object into plain values or pairs. Shares, pages, people, marks and presence all take
 * this path. File transfers use requestBytes with raw bytes instead. Nothing is stored between
 * calls, so each call carries its own shareId.
 */
package com.garrelia.core.readers

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Turns each (person id, role) pair into an object with "id" and "role", in list order. For
 * example, [(7, "editor")] becomes [{"id":7,"role":"editor"}], and an empty list gives an empty
 * array.
 */
private fun peopleToJson(list: List<Pair<Int, String>>): JsonArray {
    return buildJsonArray {
        for ((person, role) in list) {
            add(
                buildJsonObject {
                    put("id", person)
                    put("role", role)
                },
            )
        }
    }
}

suspend fun listSharedDocs(client: ReadersClient): List<SharedDoc> {
    // Only the first component of the decoded SharedDocsList is kept and returned.
    val (docs) = client.request("GET", "v1/shared", serializer = SharedDocsList.serializer())
    return docs
}

/**
 * Posts a share of kind "pdf". The "club" key is written only when club is non-null, so a missing
 * club leaves the key out rather than sending null. The reply is decoded as SharedStatus and its
 * first two components are returned as a pair.
 */
suspend fun createPdfShare(client: ReadersClient, title: String, fingerprint: String, people: List<Pair<Int, String>>, club: Pair<Int, String>?) : Pair<SharedDoc, List<SharedPerson>> {
    val (doc, peopleList) = client.request(
        "POST",
        "v1/shared",
        body = buildJsonObject {
            put("kind", "pdf")
            put("title", title)
            put("fingerprint", fingerprint)
            put("people", peopleToJson(people))
            if (club != null) {
                put(
                    "club",
                    buildJsonObject {
                        val (person, role) = club
                        put("id", person)
                        put("role", role)
                    },
                )
            }
        },
        serializer = SharedStatus.serializer(),
    )
    return Pair(doc, peopleList)
}

/**
 * Same request shape as createPdfShare, but with kind "notebook", a paper value, a page size and
 * an ordered list of page ids in place of the fingerprint.
 */
suspend fun createNotebookShare(
    client: ReadersClient,
    title: String,
    paper: String,
    pageSize: Pair<Double, Double>,
    pages: List<String>,
    people: List<Pair<Int, String>>,
    club: Pair<Int, String>?
) : Pair<SharedDoc, List<SharedPerson>> {
    val (doc, peopleList) = client.request(
        "POST",
        "v1/shared",
        body = buildJsonObject {
            put("kind", "notebook")
            put("title", title)
            put("paper", paper)
            put("people", peopleToJson(people))
            val (width, height) = pageSize
            // The size pair becomes a two-element array [width, height], so (210.0, 297.0) is sent
            // as [210.0,297.0].
            put("pageSize", buildJsonArray {
                add(width)
                add(height)
            })
            put("pages", buildJsonArray {
                for (id in pages) {
                    add(id)
                }
            })
            if (club != null) {
                put(
                    "club",
                    buildJsonObject {
                        val (person, role) = club
                        put("id", person)
                        put("role", role)
                    },
                )
            }
        },
        serializer = SharedStatus.serializer(),
    )
    return Pair(doc, peopleList)
}

suspend fun insertPage(client: ReadersClient, pageId: String, afterId: String?, shareId: Int): SharedPages {
    return client.request("POST", "v1/shared/$shareId/pages", body = buildJsonObject {
        put("insert", buildJsonObject {
            put("id", pageId)
            // Written even when afterId is null, which puts an explicit JSON null under "after"
            // instead of leaving the key out.
            put("after", afterId)
        })
    }, serializer = SharedPages.serializer())
}

suspend fun deletePage(client: ReadersClient, pageId: String, shareId: Int): SharedPages {
    // Uses the same method and path as insertPage, and only the body key ("delete" rather than
    // "insert") tells the two operations apart.
    return client.request("POST", "v1/shared/$shareId/pages", body = buildJsonObject {
        put("delete", pageId)
    }, serializer = SharedPages.serializer())
}

suspend fun getShare(client: ReadersClient, shareId: Int) : Pair<SharedDoc, List<SharedPerson>> {
    val (doc, people) = client.request("GET", "v1/shared/$shareId", serializer = SharedStatus.serializer())
    return Pair(doc, people)
}

/**
 * Sends the whole people list in one body and returns the first component of the decoded
 * SharedPeople.
 */
suspend fun setPeople(client: ReadersClient, shareId: Int, people: List<Pair<Int, String>>): List<SharedPerson> {
    val (result) = client.request(
        "POST",
        "v1/shared/$shareId/people",
        body = buildJsonObject {
            put("people", peopleToJson(people))
        },
        serializer = SharedPeople.serializer(),
    )
    return result
}

suspend fun updatePersonRole(client: ReadersClient, shareId: Int, personId: Int, role: String): List<SharedPerson> {
    val (result) = client.request(
        "PUT",
        "v1/shared/$shareId/people/$personId",
        body = buildJsonObject {
            put("role", role)
        },
        serializer = SharedPeople.serializer(),
    )
    return result
}

suspend fun deletePerson(client: ReadersClient, shareId: Int, personId: Int) {
    // The reply is decoded as a plain JsonObject and dropped, so the function returns Unit.
    client.request("DELETE", "v1/shared/$shareId/people/$personId", serializer = JsonObject.serializer())
}

suspend fun deleteShare(client: ReadersClient, shareId: Int) {
    client.request("DELETE", "v1/shared/$shareId", serializer = JsonObject.serializer())
}

/**
 * Query values are sent as decimal strings. "since" and "wait" are always present, and
 * "pagesSince" is added only when given. For example, since = 12 with the defaults gives since=12
 * and wait=0.
 */
suspend fun getChanges(client: ReadersClient, shareId: Int, since: Int, pagesSince: Int? = null, wait: Int = 0): SharedChanges {
    val query = buildMap {
        put("since", since.toString())
        put("wait", wait.toString())
        if (pagesSince != null) {
            put("pagesSince", pagesSince.toString())
        }
    }
    return client.request("GET", "v1/shared/$shareId/changes", query = query, serializer = SharedChanges.serializer())
}

suspend fun saveMarks(client: ReadersClient, sharedId: Int, marks: List<SharedMark>): Int {
    val (seq) = client.request(
        "POST",
        "v1/shared/$sharedId/marks",
        body = buildJsonObject {
            put("marks", buildJsonArray {
                // This destructuring depends on SharedMark's component order being page, id, kind,
                // body, deleted.
                for ((page, id, kind, body, deleted) in marks) {
                    add(buildJsonObject {
                        put("page", page)
                        put("id", id)
                        put("kind", kind)
                        // Deleted marks are sent without a body
                        if (deleted) {
                            put("deleted", true)
                        } else if (body != null) {
                            put("body", body)
                        }

                    })
                }
            })
        },
        serializer = SharedWritten.serializer()
    )
    // Returns the first component of the decoded SharedWritten.
    return seq
}

suspend fun uploadFile(client: ReadersClient, bytes: ByteArray, name: String, shareId: Int) : Unit{
    // Goes through requestBytes, so the bytes are not JSON-encoded, and whatever the call returns
    // is ignored.
    client.requestBytes("PUT", "v1/shared/$shareId/files/$name", bytes)
}

suspend fun downloadFile(client: ReadersClient, name: String, shareId: Int): ByteArray {
    return client.requestBytes("GET", "v1/shared/$shareId/files/$name")
}

suspend fun updateHere(client: ReadersClient, shareId: Int, page: String?, holding: SharedHere.Holding?): List<SharedHere> {
    val (here) = client.request(
        "PUT",
        "v1/shared/$shareId/here",
        body = buildJsonObject {
            // An absent page is sent as an explicit JSON null, while a null holding leaves the
            // "holding" key out entirely.
            put("page", page?.let { JsonPrimitive(it) } ?: JsonNull)
            if (holding != null) {
                put("holding", buildJsonObject {
                    put("page", holding.page)
                    put("id", holding.id)
                })
            }
        },
        serializer = SharedHereList.serializer(),
    )
    return here
}
