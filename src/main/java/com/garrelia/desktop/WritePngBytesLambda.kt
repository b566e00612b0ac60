package com.garrelia.desktop

// Writes the captured bytes to the captured file; run inside withContext(Dispatchers.IO).
internal class WritePngBytesLambda(
    private val file: java.io.File,
    private val bytes: ByteArray,
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        // Overwrites any existing file at this path with the full byte array.
        file.writeBytes(bytes)
    }
}
