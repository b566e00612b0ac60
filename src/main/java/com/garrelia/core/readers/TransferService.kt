/*
 * Declares the operations that readers code needs from the transfer layer: a storage directory,
 * preparing and downloading loan files, text extraction from a file, safe-name mapping,
 * acknowledging or cancelling by id, and creating a ReadersRemote peer for a listener.
 */
package com.garrelia.core.readers

import java.io.File

interface TransferService {
    val storageDir: File
    suspend fun prepareLoanFiles(loan: ReadersLoan, names: List<String>): Pair<File, String>
    suspend fun extractText(file: File, loan: ReadersLoan): String
    suspend fun downloadLoan(url: String, fileName: String, token: String, loan: ReadersLoan): String
    fun toSafeName(name: String): String
    suspend fun acknowledge(id: String)
    suspend fun cancel(id: String)
    fun peer(listener: ReadersRemote.Listener): ReadersRemote
}
