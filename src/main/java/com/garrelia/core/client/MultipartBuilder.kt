package com.garrelia.core.client

import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

/**
 * A `multipart/form-data` body built field by field, in the order the parts are added.
 */
class MultipartBuilder {
    private val boundary = "GarreLia-" + UUID.randomUUID().toString()
    private val parts = MultipartBody.Builder(boundary).setType(MultipartBody.FORM)

    /** The `Content-Type` header value that names this body's boundary. */
    val contentType: String = "multipart/form-data; boundary=$boundary"

    fun addField(name: String, value: String) {
        parts.addFormDataPart(name, value)
    }

    fun addFile(name: String, fileName: String, mimeType: String, data: ByteArray) {
        parts.addFormDataPart(name, fileName, data.toRequestBody(mimeType.toMediaTypeOrNull()))
    }

    /** The encoded body. */
    fun build(): ByteArray {
        val buffer = Buffer()
        parts.build().writeTo(buffer)
        return buffer.readByteArray()
    }
}
