package com.garrelia.core.storage

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLDecoder
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import org.apache.commons.net.ftp.FTPSClient
import org.apache.commons.net.util.TrustManagerUtils

/**
 * A library folder on an FTP or FTPS server, see [CloudDrive]: paths are relative to the folder
 * that [address] names. Every call opens its own connection and closes it again.
 */
class FtpDrive(
    address: String,
    private val username: String,
    private val password: String,
    private val encryption: Encryption,
    private val verifyCertificate: Boolean,
    private val pinnedTrust: X509TrustManager?,
) : CloudDrive {

    /** How the connection is encrypted. */
    enum class Encryption {
        /** Plain FTP, unless the address is `ftps:`. */
        none,
        /** FTP that is switched to TLS with AUTH TLS before signing in. */
        explicit,
        /** TLS from the first byte, on its own port (990 by default). */
        implicit,
    }

    private val uri: URI = runCatching { URI(address) }.getOrNull()
        ?: throw StorageError.NotOnStorageError(address)
    private val host: String = uri.host ?: throw StorageError.NotOnStorageError(address)
    private val implicitTls = encryption == Encryption.implicit ||
        (encryption == Encryption.none && uri.scheme.equals("ftps", ignoreCase = true))
    private val port: Int = if (uri.port > 0) uri.port else if (implicitTls) 990 else 21
    private val root: String = PathUtils.normalize(URLDecoder.decode((uri.rawPath ?: "").replace("+", "%2B"), "UTF-8"))

    /** The absolute server path of a path relative to the library folder. */
    private fun remotePath(path: String): String = "/" + PathUtils.join(root, path)

    private fun newClient(): FTPClient {
        if (!implicitTls && encryption == Encryption.none) return FTPClient()
        val client = FTPSClient(implicitTls)
        when {
            // A pinned certificate is trusted even where the trust store refuses it.
            pinnedTrust != null -> client.trustManager = pinnedTrust
            verifyCertificate -> {
                client.trustManager = TrustManagerUtils.getValidateServerCertificateTrustManager()
                client.hostnameVerifier = javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier()
            }
            else -> client.trustManager = TrustManagerUtils.getAcceptAllTrustManager()
        }
        return client
    }

    /** Connects and signs in, runs [block], then signs out; anonymous when no user name is set. */
    internal fun <T> withFtpClient(block: (FTPClient) -> T): T {
        val client = newClient()
        client.controlEncoding = "UTF-8"
        client.connectTimeout = 20_000
        client.defaultTimeout = 60_000
        try {
            try {
                client.connect(host, port)
            } catch (e: IOException) {
                throw StorageError.UnreachableError(e.message ?: e::class.simpleName.orEmpty())
            }
            if (!FTPReply.isPositiveCompletion(client.replyCode)) {
                throw StorageError.RefusedError(client.replyString.trim())
            }
            val user = username.ifEmpty { "anonymous" }
            if (!client.login(user, password)) throw StorageError.BadCredentialsError()
            if (client is FTPSClient) {
                // Protect the data connections too, not only the commands.
                client.execPBSZ(0)
                client.execPROT("P")
            }
            client.enterLocalPassiveMode()
            client.setFileType(FTP.BINARY_FILE_TYPE)
            return block(client)
        } catch (e: IOException) {
            throw StorageError.UnreachableError(e.message ?: e::class.simpleName.orEmpty())
        } finally {
            runCatching { if (client.isConnected) client.logout() }
            runCatching { if (client.isConnected) client.disconnect() }
        }
    }

    /** The entries of the folder at [path]; throws [StorageError.NotOnStorageError] when there is no such folder. */
    internal fun listFolder(client: FTPClient, path: String): List<StorageItem> {
        val folder = PathUtils.normalize(path)
        if (!client.changeWorkingDirectory(remotePath(folder))) throw StorageError.NotOnStorageError(folder)
        return client.listFiles()
            .filter { it != null && it.name != "." && it.name != ".." }
            .map { file ->
                StorageItem(
                    name = file.name,
                    path = PathUtils.join(folder, file.name),
                    isFolder = file.isDirectory,
                    size = if (file.isFile) file.size else null,
                    modified = file.timestamp?.timeInMillis,
                )
            }
    }

    override suspend fun listChildren(path: String): List<StorageItem> = withContext(Dispatchers.IO) {
        withFtpClient { client -> listFolder(client, path) }
    }

    override suspend fun getItem(path: String): StorageItem? {
        // The library folder itself is not in any listing it can be looked up in.
        if (PathUtils.normalize(path).isEmpty()) return StorageItem("", "", true)
        return findItem(path)
    }

    override suspend fun readContent(path: String): ByteArray = withContext(Dispatchers.IO) {
        val out = ByteArrayOutputStream()
        withFtpClient { client -> retrieve(client, path) { input -> input.copyTo(out) } }
        out.toByteArray()
    }

    override suspend fun download(path: String, file: File, progress: ((Double) -> Unit)?) {
        withContext(Dispatchers.IO) {
            try {
                withFtpClient { client ->
                    val total = client.listFiles(remotePath(path)).firstOrNull { it != null && it.isFile }?.size ?: -1L
                    retrieve(client, path) { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var copied = 0L
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                copied += read
                                if (total > 0) progress?.invoke(copied.toDouble() / total)
                            }
                        }
                    }
                }
            } catch (e: StorageError) {
                // A partly written file is never left to look complete.
                file.delete()
                throw e
            }
            progress?.invoke(1.0)
        }
    }

    private fun retrieve(client: FTPClient, path: String, read: (InputStream) -> Unit) {
        val input = client.retrieveFileStream(remotePath(path))
            ?: throw StorageError.NotOnStorageError(PathUtils.normalize(path))
        input.use(read)
        if (!client.completePendingCommand()) throw StorageError.RefusedError(client.replyString.trim())
    }

    override suspend fun upload(bytes: ByteArray, path: String) {
        withContext(Dispatchers.IO) {
            withFtpClient { client ->
                if (!client.storeFile(remotePath(path), bytes.inputStream())) {
                    throw StorageError.RefusedError(client.replyString.trim())
                }
            }
        }
    }

    override suspend fun delete(path: String) {
        withContext(Dispatchers.IO) {
            withFtpClient { client ->
                if (!client.deleteFile(remotePath(path))) {
                    if (client.replyCode == 550) throw StorageError.NotOnStorageError(PathUtils.normalize(path))
                    throw StorageError.RefusedError(client.replyString.trim())
                }
            }
        }
    }
}
