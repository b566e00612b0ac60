package com.garrelia.core.client

import com.garrelia.core.model.BookFile
import com.garrelia.core.model.BookFormat
import com.garrelia.core.model.BookRecord
import com.garrelia.core.notes.JsonFormatter
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Cliente del Content Server de calibre: arma las URLs, envia las peticiones por el transporte
 *  y traduce las respuestas a BookRecord, identificadores y anotaciones. */
class CalibreClient(private val calibre: CalibreTransport) {

    // URL base del servidor, tomada del transporte.
    private val baseUrl: String get() = calibre.baseUrl

    /** Emite baseUrl/{path}?k=v&... con los params ordenados alfabeticamente por clave y los
     *  valores codificados. */
    private fun buildUrl(path: String, params: Map<String, String> = emptyMap()): String {
        // Keys are sorted, so the same params always give the same URL. Values are form-encoded (a
        // space becomes "+"), while keys are inserted as they are.
        val query = params.entries
            .sortedWith(compareBy { it.key })
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
        // With no params the URL has no "?".
        return "$baseUrl/$path" + if (query.isEmpty()) "" else "?$query"
    }

    /** Ejecuta la peticion autenticada y traduce el estado a la taxonomia del cliente. */
    private suspend fun sendRequest(
        url: String,
        method: String = "GET",
        contentType: String? = null,
        body: ByteArray? = null,
    ): JsonElement {
        val response = calibre.fetch(url, method, contentType, body)
        val status = response.statusCode
        if (status !in 200..299) {
            // The specific statuses are checked before the generic 4xx text and the status
            // fallback.
            if (status == 401) throw CalibreClientException.BadCredentials()
            if (status == 403) throw CalibreClientException.AccountRestricted()
            if (status == 404) throw CalibreClientException.ServerError("The server has no such book or library.")
            // Otro 4xx con un cuerpo de texto no vacio (hasta 300 bytes) se devuelve como mensaje;
            // un cuerpo vacio, HTML o un estado fuera de 4xx cae al codigo de estado.
            val raw = response.body.take(300).toByteArray().toString(Charsets.UTF_8).trim()
            // Bodies starting with "<" are treated as HTML pages and reported only by status code.
            if (status in 400..499 && raw.isNotEmpty() && !raw.startsWith("<")) {
                throw CalibreClientException.ServerError(raw)
            }
            throw CalibreClientException.HttpStatusError(status)
        }
        // A 2xx body that is not JSON becomes a ProtocolError. An empty body, as calibre sends after
        // saving highlights, reads as JSON null.
        if (response.body.isEmpty()) return JsonNull
        return runCatching { CalibreTransport.helpers.json.parseToJsonElement(response.bodyText) }
            .getOrElse { throw CalibreClientException.ProtocolError("The server did not answer as a calibre server does.") }
    }

    /** Lee ajax/library-info: la biblioteca por defecto y el mapa id -> nombre. Devuelve null si el
     *  estado no es 2xx o falta alguno de los dos campos; 401 lanza BadCredentials. */
    suspend fun fetchLibraryInfo(): CalibreLibraryInfo? {
        val response = calibre.fetch(buildUrl("ajax/library-info"))
        // 401 is checked before the 2xx range so bad credentials throw. Every other failure
        // returns null.
        if (response.statusCode == 401) throw CalibreClientException.BadCredentials()
        if (response.statusCode !in 200..299) return null
        val root = runCatching {
            CalibreTransport.helpers.json.parseToJsonElement(response.bodyText) as? JsonObject
        }.getOrNull() ?: return null
        // A library whose name is null or not a string falls back to its id.
        val libraryMap = (root["library_map"] as? JsonObject)?.mapValues { (key, value) ->
            value.jsonPrimitive.contentOrNull ?: key
        } ?: return null
        val defaultLibrary = root["default_library"]?.jsonPrimitive?.contentOrNull ?: return null
        return CalibreLibraryInfo(defaultLibrary, libraryMap)
    }

    // MARK: - Utilidades de URL y campos

    private fun urlEncode(s: String): String =
        // Codifica un componente de ruta: los espacios van como %20, no como "+".
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun getStringField(obj: JsonObject, key: String): String? {
        val primitive = obj[key] as? JsonPrimitive ?: return null
        val raw = primitive.contentOrNull ?: return null
        // Blank values and the literal "None" both count as missing.
        return if (raw.isBlank() || raw == "None") null else raw
    }

    /** ISO 8601 -> epoch ms (UTC). Devuelve null si falta, no se puede leer o el anio es menor que 200. */
    private fun parseTimestamp(element: JsonElement?): Long? {
        val primitive = element as? JsonPrimitive ?: return null
        val raw = primitive.contentOrNull ?: return null
        if (raw == "None" || raw.isEmpty()) return null
        // Quitar fracciones de segundo antes de parsear.
        val clean = raw.replace(Regex("\\.\\d+"), "")
        val time = runCatching { OffsetDateTime.parse(clean) }.getOrNull() ?: return null
        // The year is read in UTC, so an offset cannot move a date across the cutoff. Years below
        // 200 count as no date, and both pubdate and timestamp come back null.
        return if (time.atZoneSameInstant(ZoneOffset.UTC).year < 200) null
        else time.toInstant().toEpochMilli()
    }

    /** Ids de libros de ajax/search, ordenados por fecha de alta descendente; num muy alto para
     *  pedirlos todos de una vez. */
    suspend fun searchBookIds(query: String): List<Int> {
        // A very high num returns every match in one page, newest first.
        val url = buildUrl(
            "ajax/search/${urlEncode(query)}",
            mapOf("num" to "100000000", "sort" to "timestamp", "sort_order" to "desc"),
        )
        val result = sendRequest(url)
        val ids = (result as? JsonObject)?.get("book_ids") as? JsonArray
            ?: throw CalibreClientException.ProtocolError("The server's list of books could not be read.")
        // Entries that are not integers are dropped.
        return ids.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
    }

    /** Lee los metadatos de un lote de libros en una sola peticion; emite un (BookRecord,
     *  identificadores) por cada libro que se pudo leer. */
    suspend fun getBooks(
        ids: List<Int>,
        libraryId: String,
    ): List<Pair<BookRecord, List<BookIdentifier>>> {
        if (ids.isEmpty()) return emptyList()
        // All ids go in one request as a comma list. The response is keyed by each id as a string.
        val url = buildUrl("ajax/books/$libraryId", mapOf("ids" to ids.joinToString(",")))
        val result = sendRequest(url) as? JsonObject
            ?: throw CalibreClientException.ProtocolError("The server's book details could not be read.")
        val out = mutableListOf<Pair<BookRecord, List<BookIdentifier>>>()
        for (bookId in ids) {
            // Ids missing from the response and books without a title are skipped. The output
            // follows the order of ids, not the response.
            val book = result[bookId.toString()] as? JsonObject ?: continue
            val parsed = parseBook(book, bookId, libraryId) ?: continue
            out += parsed
        }
        return out
    }

    /** Sondea el endpoint de escritura set-fields con el libro 0 y un cuerpo vacio:
     *    400 o 404 -> true; 401 o 403 -> false; otro estado o fallo de la peticion -> null. */
    suspend fun bookExists(id: String): Boolean? {
        // Exceptions thrown by fetch are swallowed and give null, not an error.
        val response = runCatching {
            calibre.fetch(buildUrl("cdb/set-fields/0/$id"), "POST", "application/json", ByteArray(0))
        }.getOrNull() ?: return null
        return when (response.statusCode) {
            400, 404 -> true
            401, 403 -> false
            else -> null
        }
    }

    /** Sube un fichero como libro nuevo y devuelve el id que le da calibre. */
    suspend fun addBook(name: String, content: ByteArray, libraryId: String): Int {
        // Las barras del nombre se cambian por "-" y el nombre se codifica como componente de ruta.
        val encoded = urlEncode(name.replace("/", "-"))
        // Slashes are replaced earlier because they would split the name into extra path segments.
        val url = "$baseUrl/cdb/add-book/1/y/$encoded/$libraryId"
        val result = sendRequest(url, "POST", "application/octet-stream", content)
        // A response without an integer book_id is treated as a rejected upload.
        val bookId = ((result as? JsonObject)?.get("book_id") as? JsonPrimitive)?.intOrNull
            ?: throw CalibreClientException.ServerError("The server did not take the file.")
        return bookId
    }

    /** Anade un formato a un libro existente (set-fields con added_formats y un data URL). */
    suspend fun addBookFile(
        fileName: String,
        content: ByteArray,
        bookId: Int,
        libraryId: String,
    ): Pair<BookRecord, List<BookIdentifier>> {
        // The extension is lowercased, e.g. "book.EPUB" gives "epub". A name without a dot throws
        // before any request is sent.
        val extension = fileName.substringAfterLast('.', missingDelimiterValue = "").lowercase()
        if (extension.isEmpty()) throw CalibreClientException.ServerError("The file to add must have an extension.")
        val file = JsonObject(mapOf(
            "ext" to JsonPrimitive(extension),
            "data_url" to JsonPrimitive(dataUrl(content, "application/octet-stream"))
        ))
        return setFields(bookId, libraryId, JsonObject(mapOf("added_formats" to JsonArray(listOf(file)))))
    }

    /** Quita un formato de un libro (set-fields con removed_formats, formato en mayusculas). */
    suspend fun removeFormat(
        format: String,
        bookId: Int,
        libraryId: String,
    ): Pair<BookRecord, List<BookIdentifier>> {
        // The format is sent uppercased, e.g. "epub" becomes "EPUB".
        val upper = format.uppercase()
        return setFields(bookId, libraryId, JsonObject(mapOf(
            "removed_formats" to JsonArray(listOf(JsonPrimitive(upper)))
        )))
    }

    suspend fun deleteBooks(ids: List<Int>, libraryId: String){
        // An empty list sends no request. Otherwise all ids go in one comma-joined path segment.
        if (ids.isEmpty()) return
        val url = buildUrl("cdb/delete-books/${ids.joinToString(",")}/$libraryId")
        sendRequest(url, "POST")
    }

    /** Descarga las anotaciones de un lote de pares (id de libro, formato). Devuelve por clave de la
     *  respuesta la lista plana de anotaciones de su annotations_map. */
    suspend fun getAnnotations(pairs: List<Pair<Int, String>>, libraryId: String): Map<String, List<JsonObject>> {
        if (pairs.isEmpty()) return emptyMap()
        // Each pair becomes "id-FORMAT", joined with "_". For example, (12, "epub") and (7, "PDF")
        // give "12-EPUB_7-PDF", which is then encoded as a single path segment.
        val joinedIds = pairs.joinToString("_") { (bookId, formatUc) -> "$bookId-${formatUc.uppercase()}" }
        // Only libraryId is encoded here; joinedIds is encoded separately below.
        val libSeg = joinedIds.let { urlEncode(libraryId) }
        val url = "$baseUrl/book-get-annotations/$libSeg/${urlEncode(joinedIds)}"
        val root = sendRequest(url) as? JsonObject
            ?: throw CalibreClientException.ProtocolError("The server did not answer as a calibre server does.")
        val result = mutableMapOf<String, List<JsonObject>>()
        for ((key, value) in root) {
            // A response entry without annotations_map still gets its key, mapped to an empty
            // list.
            val map = (value as? JsonObject)?.get("annotations_map") as? JsonObject ?: JsonObject(emptyMap())
            val list = map.values.flatMap { it as? JsonArray ?: emptyList() }.filterIsInstance<JsonObject>()
            result[key] = list
        }
        return result
    }

    /** Publica las anotaciones de un formato, agrupadas por tipo: {type: [anotaciones]}. */
    suspend fun updateAnnotations(entries: List<JsonObject>, bookId: Int, formatUc: String, libraryId: String) {
        // Agrupar por type (o "highlight" si falta), conservando el orden de aparicion.
        val byType = linkedMapOf<String, MutableList<JsonObject>>()
        for (entry in entries) {
            // Entries without a type are grouped under "highlight". Group order follows the first
            // appearance of each type.
            val kind = (entry["type"] as? JsonPrimitive)?.contentOrNull ?: "highlight"
            byType.getOrPut(kind) { mutableListOf() }.add(entry)
        }
        val annotationsMap = LinkedHashMap<String, JsonElement>()
        for ((kind, list) in byType){
            annotationsMap[kind] = JsonArray(list)
        }

        val body = JsonObject(annotationsMap)

        val formatSeg = formatUc.uppercase()
        val url = buildUrl("book-update-annotations/$libraryId/$bookId/$formatSeg")
        // The body is sent compact, not pretty-printed.
        val bytes = JsonFormatter.format(body, pretty = false).toByteArray(Charsets.UTF_8)
        sendRequest(url, "POST", "application/json", bytes)
    }

    /** Aplica los cambios con set-fields y devuelve el libro releido. */
    suspend fun setFields(
        bookId: Int,
        libraryId: String,
        changes: JsonObject,
    ): Pair<BookRecord, List<BookIdentifier>> {
        val body = JsonObject(mapOf(
            "changes" to changes,
            "loaded_book_ids" to JsonArray(listOf(JsonPrimitive(bookId)))
        ))
        val url = buildUrl("cdb/set-fields/$bookId/$libraryId")
        // toString gives compact JSON. loaded_book_ids lists only this book.
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        // The set-fields response is discarded. If the re-read finds no book with a title, a
        // ProtocolError is thrown even though the change was sent.
        sendRequest(url, "POST", "application/json", bytes)
        // Se ignora la respuesta y se relee el libro con ajax/books.
        return getBooks(listOf(bookId), libraryId).firstOrNull()
            ?: throw CalibreClientException.ProtocolError("The server did not return the changed book.")
    }

    /** Convierte la entrada de un libro en un BookRecord y sus identificadores ordenados por tipo.
     *  Devuelve null si falta el titulo. */
    fun parseBook(
        obj: JsonObject,
        bookId: Int,
        libraryId: String,
    ): Pair<BookRecord, List<BookIdentifier>>? {
        val title = (obj["title"] as? JsonPrimitive)?.contentOrNull ?: return null
        // Books without a uuid get an id built from the library and book, e.g. "calibre-lib-12".
        val uuid = getStringField(obj, "uuid") ?: "calibre-$libraryId-$bookId"
        val authors = (obj["authors"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?.filter { it != "Unknown" } ?: emptyList()
        val formatMetadata = obj["format_metadata"] as? JsonObject
        // Formats are lowercased so they match format_metadata keys and the download URL. The file
        // name uses the uppercase form.
        val formatTags = (obj["formats"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.lowercase() } ?: emptyList()
        val files = formatTags.map { format ->
            val size = ((formatMetadata?.get(format) as? JsonObject)?.get("size") as? JsonPrimitive)?.longOrNull
            BookFile(format.uppercase(), BookFormat.fromExtension(format),
                "$baseUrl/get/$format/$bookId/$libraryId", size)
        }
        val rating = (obj["rating"] as? JsonPrimitive)?.doubleOrNull ?: 0.0
        val lastModified = getStringField(obj, "last_modified")
        // Any non-null cover value produces a URL. last_modified is added as "m", so the cover URL
        // changes whenever the book's last_modified changes.
        val coverUrl = if (obj["cover"] == null || obj["cover"] is JsonNull) null
        else buildUrl("get/cover/$bookId/$libraryId", if (lastModified != null) mapOf("m" to lastModified) else emptyMap())
        val identifiers = (obj["identifiers"] as? JsonObject)?.mapNotNull { (type, value) ->
            (value as? JsonPrimitive)?.contentOrNull?.let { BookIdentifier(type, it) } }
            ?.sortedWith(BookIdentifierComparator()) ?: emptyList()

        val record = BookRecord(
            id = "urn:uuid:$uuid",
            calibreId = bookId,
            title = title,
            authors = authors,
            series = getStringField(obj, "series"),
            seriesIndex = (obj["series_index"] as? JsonPrimitive)?.doubleOrNull,
            tags = (obj["tags"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
            languages = (obj["languages"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
            publisher = getStringField(obj, "publisher"),
            publishedAt = parseTimestamp(obj["pubdate"]),
            rating = if (rating > 0) rating.roundToLong().toInt() else null,
            descriptionHTML = getStringField(obj, "comments"),
            files = files,
            coverURL = coverUrl,
            updatedAt = parseTimestamp(obj["timestamp"]),
            fileSizeBytes = files.mapNotNull { it.sizeBytes }.maxOrNull(),
        )
        return record to identifiers
    }

    // MARK: - Orden canonico

    private class BookIdentifierComparator : Comparator<BookIdentifier> {
        /**
         * Compares by type only. sortedWith is stable, so identifiers of the same type keep the
         * order the server sent them in.
         */
        override fun compare(o1: BookIdentifier, o2: BookIdentifier): Int = o1.type.compareTo(o2.type)
    }

    /** Conversion de libros e identificadores al JSON de metadatos de calibre y a enlaces. */
    companion object BookJson {
        /** Campos de metadatos de un libro en el formato que espera calibre. */
        fun toJson(record: BookRecord, identifiers: List<BookIdentifier>): JsonObject {
            val fields = linkedMapOf<String, JsonElement>(
                "title" to JsonPrimitive(record.title),
                "authors" to jsonStringArray(record.authors.ifEmpty { listOf("Unknown") }),
                "tags" to jsonStringArray(record.tags),
                "publisher" to jsonString(record.publisher),
                "series" to jsonString(record.series),
                "rating" to JsonPrimitive((record.rating ?: 0) * 2),
                "comments" to JsonPrimitive(record.descriptionHTML ?: ""),
                "languages" to jsonStringArray(record.languages),
                "identifiers" to JsonObject(
                    identifiers.associate { it.type to JsonPrimitive(it.value) },
                ),
            )
            // series_index is sent only with a series, defaulting to 1.0.
            if (record.series != null) fields["series_index"] = JsonPrimitive(record.seriesIndex ?: 1.0)
            fields["pubdate"] = record.publishedAt?.let {
                // Milliseconds are dropped and the time is written in UTC, e.g. 1700000000123
                // becomes "2023-11-14T22:13:20Z". A missing date is sent as JSON null.
                JsonPrimitive(DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(it).truncatedTo(ChronoUnit.SECONDS)))
            } ?: JsonNull
            return JsonObject(fields)
        }

        /** Enlaces externos para los identificadores conocidos; solo se emiten URLs https. */
        fun buildLinks(identifiers: List<BookIdentifier>): List<BookLink> =
            identifiers.mapNotNull { identifier ->
                val id = URLEncoder.encode(identifier.value, "UTF-8").replace("+", "%20")
                // The type is matched case-insensitively. Unknown types give no link.
                val url = when (identifier.type.lowercase()) {
                    "isbn" -> "https://www.worldcat.org/isbn/$id"
                    "amazon" -> "https://www.amazon.com/dp/$id"
                    "google" -> "https://books.google.com/books?id=$id"
                    "goodreads" -> "https://www.goodreads.com/book/show/$id"
                    "douban" -> "https://book.douban.com/subject/$id/"
                    "openlibrary" -> "https://openlibrary.org/works/$id"
                    "doi" -> "https://doi.org/$id"
                    "url" -> identifier.value
                    "uri" -> identifier.value
                    else -> null
                } ?: return@mapNotNull null
                // "url" y "uri" se usan tal cual, asi que se descarta todo lo que no sea https.
                if (!url.startsWith("https://")) return@mapNotNull null
                // Etiqueta: "ISBN" o el tipo con la primera letra en mayuscula.
                val label = if (identifier.type.equals("isbn", ignoreCase = true)) "ISBN"
                    else identifier.type.replaceFirstChar { it.uppercase() }
                // For example, type "goodreads" gets the label "Goodreads".
                BookLink(label, url)
            }

        /**
         * Null becomes JSON null rather than an empty string.
         */
        private fun jsonString(s: String?): JsonElement =
            if (s != null) JsonPrimitive(s) else JsonNull

        private fun jsonStringArray(list: List<String>): JsonArray = JsonArray(list.map { JsonPrimitive(it) })

        /** Construye un data URL: data:{mime};base64,{datos}. */
        private fun dataUrl(data: ByteArray, mime: String): String =
            "data:$mime;base64," + Base64.getEncoder().encodeToString(data)
    }
}
