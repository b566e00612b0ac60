/*
 * Uploads a file as an OkHttp request body. It copies the file to the sink in 64 KiB chunks and
 * passes the running byte total to an optional listener after each chunk.
 */
package com.garrelia.core.readers

import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

/** Streams a file in chunks, reporting how many bytes have been written so far. */
internal class ProgressFileRequestBody(
    private val file: File,
    private val progressListener: ((Long) -> Unit)?,
) : RequestBody() {
    override fun contentType(): MediaType = "application/octet-stream".toMediaType()
    override fun contentLength(): Long = file.length()
    override fun writeTo(sink: BufferedSink) {
        FileInputStream(file).use { input ->
            val buffer = ByteArray(64 * 1024)
            var uploaded = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                uploaded += read
                // The total passed is cumulative: a 150 KiB file reports 65536, then 131072, then
                // 153600.
                progressListener?.invoke(uploaded)
            }
        }
    }
}
