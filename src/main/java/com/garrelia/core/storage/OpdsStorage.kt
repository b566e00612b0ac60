/*
 * Presents an OPDS catalogue as a read-only tree of virtual folders and files over HTTP. Listing a
 * folder fetches its feed and every next page it links to. Navigation entries become subfolders,
 * and each book entry becomes one file per acquisition format, plus a generated .opf and a cover
 * .jpg. The results are stored in shared maps from path to target and from path to item. Reads and
 * downloads look a path up in those maps, and they list parent folders on demand when a path has
 * not been seen yet, so any path can be reached from the root. Requests carry Basic credentials
 * until the server issues a Digest challenge; after that, every request answers it.
 */
package com.garrelia.core.storage

import com.garrelia.core.client.DigestChallenge
import com.garrelia.core.export.OpfCodec
import com.garrelia.core.model.BookFormat
import com.garrelia.core.opds.OpdsBrowser
import com.garrelia.core.opds.OPDSEntry
import com.garrelia.core.opds.OPDSLink
import com.garrelia.core.opds.OpdsParser
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Implements CloudDrive over one catalogue whose root feed is start; with an empty username,
 * requests are sent without an Authorization header.
 */
class OpdsStorage(
    start: String,
    private val username: String,
    private val password: String,
    private val http: OkHttpClient
) : CloudDrive {

    /**
     * Only rootURL reads this, to choose the path of the libraries feed.
     */
    @Serializable
    enum class Kind {
        kavita,
        komga,
        other
    }

    // What a virtual path of this storage points at on the OPDS server.
    private sealed class Target {
        // A navigation feed listed as a directory.
        class RootTarget(val url: String) : Target()
        // Metadata generated from the feed entry.
        class OpfTarget(val entry: OPDSEntry, val feedURL: String) : Target()
        // An acquisition link.
        class PageTarget(val url: String) : Target()
        // A cover image.
        class LinkTarget(val url: String) : Target()
    }

    /**
     * Maps each normalized virtual path to what it points at. The empty path is seeded with the
     * start feed, so resolution always has a place to begin. Entries are only added, so a path
     * stays resolvable after later listings.
     */
    private val targets = ConcurrentHashMap<String, Target>().apply {
        this[""] = Target.RootTarget(start)
    }
    /**
     * Listing results by path, so getItem can answer without fetching a feed again.
     */
    private val items = ConcurrentHashMap<String, StorageItem>()

    /**
     * The folder each book entry was first listed in, by entry id. A catalogue lists the same
     * book under each of its navigation folders (newest, by title, by author, by tag...); it is
     * listed in the first of them only.
     */
    private val listedIn = ConcurrentHashMap<String, String>()

    /** The Digest challenge the server asked with, once it asked; then every request answers it. */
    private var challenge: DigestChallenge? = null

    /**
     * Reset to 0 whenever a new challenge is stored and pre-incremented before each use, so the
     * first Digest request sends a count of 1.
     */
    private var nonceCount = 0

    /**
     * Synchronized so that reading the challenge and incrementing nonceCount happen together and
     * no two requests share a count. Passing authenticate = false sends no Authorization header at
     * all.
     */
    @Synchronized
    private fun buildRequest(url: String, authenticate: Boolean = true): Request {
        val builder = Request.Builder().url(url)
        val digest = challenge

        if (authenticate && username.isNotEmpty() && digest != null) {
            val httpUrl = url.toHttpUrlOrNull()
            val path = httpUrl?.encodedPath ?: "/"
            // The Digest header signs the encoded path plus query; for example, a URL ending
            // /opds?page=2 signs /opds?page=2, and a URL with no query signs the path alone.
            val pathAndQuery = httpUrl?.encodedQuery?.let { "$path?$it" } ?: path
            builder.header("Authorization", digest.authorizationHeader(username, password, "GET", pathAndQuery, ++nonceCount))
        } else if (authenticate && username.isNotEmpty()) {
            val encoded =
                Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
            builder.header("Authorization", "Basic $encoded")
        }

        return builder.build()
    }

    /**
     * Issues a GET and handles the authentication handshake. It makes at most one unauthenticated
     * retry after a 400 and one retry after a new challenge, so one call can send up to three
     * requests. The caller must close the returned response.
     */
    private fun execute(url: String): Response {
        try {
            var response = http.newCall(buildRequest(url)).execute()
            if (username.isEmpty()) return response
            // A server that takes Digest only (calibre's content server) refuses the Basic
            // header with 400; asked without it, it answers 401 with its challenge.
            if (response.code == 400 && challenge == null) {
                response.close()
                response = http.newCall(buildRequest(url, authenticate = false)).execute()
            }
            // A retry happens only on a 401 whose challenge has a nonce different from the stored
            // one. A repeated nonce means the credentials themselves were refused, so that 401 is
            // returned to the caller instead of looping.
            val fresh = DigestChallenge.parse(response.header("WWW-Authenticate"))
            if (response.code != 401 || fresh == null || fresh.nonce == challenge?.nonce) return response
            response.close()
            // Stored under the same lock as buildRequest, so the new nonce and the zero count are
            // always seen together.
            synchronized(this) { challenge = fresh; nonceCount = 0 }
            return http.newCall(buildRequest(url)).execute()
        } catch (e: IOException) {
            // Network failures become UnreachableError, carrying the exception message or, when
            // there is none, its class name.
            throw StorageError.UnreachableError(e.message ?: e::class.simpleName ?: "")
        }
    }

    /**
     * A 404 reports the URL's path, or the whole URL when it does not parse as a URI.
     */
    private fun check(response: Response, url: String) {
        when (response.code) {
            in 200..299 -> return
            401, 403 -> throw StorageError.BadCredentialsError()
            404 -> {
                val path = runCatching { URI(url).path }.getOrNull() ?: url
                throw StorageError.NotOnStorageError(path)
            }
            else -> throw StorageError.RefusedError("HTTP ${response.code}")
        }
    }

    private fun fetchData(url: String): ByteArray {
        execute(url).use { response ->
            check(response, url)
            // A response with no body reads as zero bytes rather than as an error.
            return response.body?.bytes() ?: ByteArray(0)
        }
    }

    /**
     * Builds every child in local collections first and publishes them to the shared maps only
     * after all pages have parsed, so a failure midway leaves earlier listings untouched.
     */
    override suspend fun listChildren(path: String): List<StorageItem> {
        return withContext(Dispatchers.IO) {
            val normalized = PathUtils.normalize(path)
            val target = resolveTarget(normalized) as? Target.RootTarget
                ?: throw StorageError.NotOnStorageError(normalized)

            val produced = mutableListOf<StorageItem>()
            val newTargets = mutableMapOf<String, Target>()
            // Lowercased names already used in this folder, shared by books and subfolders so that
            // no two children collide when case is ignored.
            val taken = mutableSetOf<String>()
            val newListed = mutableMapOf<String, String>()

            var url: String? = target.url
            var pages = 0
            val seenPages = mutableSetOf<String>()

            // Follows the feed's "next" pages, at most 200 and never the same page twice.
            while (url != null && pages < 200 && seenPages.add(url)) {
                pages++
                val feed = OpdsParser().parse(fetchData(url), url)

                for (e in feed.entries) {
                    if (e.hasAcquisitionLink) {
                        // A book already claimed by another folder is skipped. Entries with an
                        // empty id are never recorded in listedIn, so they appear in every folder
                        // that lists them.
                        if (e.id.isNotEmpty() && (listedIn[e.id] ?: normalized) != normalized) continue
                        newListed.putIfAbsent(e.id, normalized)
                        val base = sanitizeName(e.title)
                        val useBase = uniqueName(taken, base)

                        val acquisitionLinks = e.links.filter { it.isAcquisition }
                        val written = mutableSetOf<String>()

                        for (link in acquisitionLinks) {
                            val linkURL = OpdsBrowser.resolveUrl(link.href, url) ?: continue
                            val ext = fileExtension(link, linkURL) ?: continue
                            // Only the first link for each extension is kept, so an entry with two
                            // EPUB links yields one file.
                            if (!written.add(ext)) continue

                            // For example, a title Dune with an epub link and a pdf link becomes
                            // Dune.epub and Dune.pdf, plus Dune.opf and Dune.jpg below.
                            val name = "$useBase.$ext"
                            val p = PathUtils.join(normalized, name)
                            newTargets[p] = Target.PageTarget(linkURL)
                            produced.add(StorageItem(name, p, false, link.length, e.updated))
                        }

                        // Metadata and a cover are listed only for entries that produced at least
                        // one book file.
                        if (written.isNotEmpty()) {
                            val opfName = "$useBase.opf"
                            val opfPath = PathUtils.join(normalized, opfName)
                            newTargets[opfPath] = Target.OpfTarget(e, url)
                            produced.add(StorageItem(opfName, opfPath, false, null, e.updated))

                            // The full-size image is preferred, and the thumbnail is used only
                            // when no full image link exists. The file is named .jpg whatever the
                            // image's actual type.
                            val cover = e.links.firstOrNull { it.rel == "http://opds-spec.org/image" }
                                ?: e.links.firstOrNull { it.rel == "http://opds-spec.org/image/thumbnail" }

                            if (cover != null) {
                                val image = OpdsBrowser.resolveUrl(cover.href, url)
                                if (image != null) {
                                    val coverName = "$useBase.jpg"
                                    val coverPath = PathUtils.join(normalized, coverName)
                                    newTargets[coverPath] = Target.LinkTarget(image)
                                    produced.add(StorageItem(coverName, coverPath, false))
                                }
                            }
                        }
                    } else {
                        // Entries without an acquisition link become folders only when they
                        // resolve to a navigation URL; otherwise they are dropped.
                        val nav = e.findNavigationUrl(url) ?: continue
                        val name = uniqueName(taken, sanitizeName(e.title))
                        val p = PathUtils.join(normalized, name)
                        newTargets[p] = Target.RootTarget(nav)
                        produced.add(StorageItem(name, p, true, null, e.updated))
                    }
                }

                // A relative next link is resolved against the current page; if resolution fails,
                // the raw href is used as is.
                url = feed.nextURL?.let { next -> OpdsBrowser.resolveUrl(next, url) ?: next }
            }

            targets.putAll(newTargets)
            // putIfAbsent keeps the first folder that claimed a book, even if another listing
            // published in between.
            for ((id, folder) in newListed) if (id.isNotEmpty()) listedIn.putIfAbsent(id, folder)
            for (item in produced) items[item.path] = item
            produced
        }
    }

    /**
     * The root is answered directly. Other paths are resolved first, so an unseen path triggers
     * listing of its parents, and then the stored item is returned. A path that does not exist
     * gives null rather than an error.
     */
    override suspend fun getItem(path: String): StorageItem? {
        val normalized = PathUtils.normalize(path)
        if (normalized.isEmpty()) return StorageItem("", "", true)

        return try {
            resolveTarget(normalized)
            items[normalized]
        } catch (e: StorageError.NotOnStorageError) {
            null
        }
    }

    /**
     * Book and cover files are fetched whole into memory. .opf files are built locally from the
     * feed entry with a fresh random identifier, so two reads of the same path give different
     * bytes.
     */
    override suspend fun readContent(path: String): ByteArray {
        return when (val target = resolveTarget(PathUtils.normalize(path))) {
            is Target.PageTarget, is Target.LinkTarget -> {
                val url = if (target is Target.PageTarget) target.url else (target as Target.LinkTarget).url
                withContext(Dispatchers.IO) { fetchData(url) }
            }
            is Target.OpfTarget -> OpfCodec.buildOpf(
                target.entry.toBookRecord(target.feedURL),
                UUID.randomUUID().toString(),
                null,
                null
            ).toByteArray(Charsets.UTF_8)
            else -> throw StorageError.NotOnStorageError(path)
        }
    }

    /**
     * Streams the file to disk in 64 KiB chunks. .opf targets are written in one step and never
     * call onProgress.
     */
    override suspend fun download(path: String, to: File, onProgress: ((Double) -> Unit)?) {
        val target = resolveTarget(PathUtils.normalize(path))

        val url = when (target) {
            is Target.PageTarget -> target.url
            is Target.LinkTarget -> target.url
            is Target.OpfTarget -> {
                to.writeBytes(readContent(path))
                return
            }
            else -> throw StorageError.NotOnStorageError(path)
        }

        withContext(Dispatchers.IO) {
            execute(url).use { response ->
                when (response.code) {
                    in 200..299 -> Unit
                    // Unlike in check, a 404 here is reported as RefusedError rather than
                    // NotOnStorageError.
                    401, 403 -> throw StorageError.BadCredentialsError()
                    else -> throw StorageError.RefusedError("HTTP ${response.code}")
                }

                val body = response.body ?: throw StorageError.UnreachableError("An empty answer.")
                val total = body.contentLength()

                try {
                    body.byteStream().use { input ->
                        to.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var written = 0L

                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                written += n

                                // contentLength is -1 when the server sends no length, and then no
                                // fractions are reported; for example, after 32768 of 65536 bytes
                                // the callback receives 0.5.
                                if (total > 0 && onProgress != null) {
                                    onProgress(written.toDouble() / total)
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    // The partly written file is removed before the error is raised.
                    to.delete()
                    throw StorageError.UnreachableError(e.message ?: e::class.simpleName ?: "")
                }

                // On success, the callback always ends with 1.0, even when no fraction was
                // reported along the way.
                onProgress?.invoke(1.0)
            }
        }
    }

    // Unknown paths are looked up by listing their parent directory first.
    private suspend fun resolveTarget(path: String): Target? {
        // Recursion climbs to the nearest known ancestor, and each listChildren call on the way
        // back fills in the next level. A parent that is not a folder, or a name still absent
        // after listing, throws NotOnStorageError.
        targets[path]?.let { return it }

        if (path.isEmpty()) return null

        val parent = PathUtils.parent(path)
        resolveTarget(parent) as? Target.RootTarget
            ?: throw StorageError.NotOnStorageError(path)

        listChildren(parent)
        return targets[path] ?: throw StorageError.NotOnStorageError(path)
    }

    companion object {
        // Turns the server address into the URL of the feed listing the libraries.
        fun rootURL(kind: Kind, url: String): String {
            var u = url.trim()
            // An address without a scheme is taken as HTTPS, and trailing slashes are dropped so
            // that appended segments do not double them.
            if (!u.contains("://")) u = "https://$u"
            u = u.trimEnd('/')

            val path = runCatching { URI(u).path ?: "" }.getOrDefault("")

            // For komga, a path without /opds/ gets /opds/v1.2/libraries appended. For kavita, a
            // path whose last segment is not libraries gets /libraries appended. Other kinds are
            // used as given.
            return when (kind) {
                Kind.komga -> if (path.contains("/opds/")) u else "$u/opds/v1.2/libraries"
                Kind.kavita -> {
                    val last = path.substringAfterLast('/')
                    if (last == "libraries") u else "$u/libraries"
                }
                Kind.other -> u
            }
        }

        /**
         * Makes a title usable as one path segment. Slashes become dashes, line breaks become
         * spaces, and leading dots are removed. The result is cut to 150 characters, and an empty
         * result becomes Untitled.
         */
        fun sanitizeName(name: String): String {
            val replaced = name.replace("/", "-").replace("\\", "-")
            val cleaned = replaced.split('\n', '\r').joinToString(" ").trim()
            val noLeadingDots = cleaned.trimStart('.')
            return if (noLeadingDots.isEmpty()) "Untitled" else noLeadingDots.take(150)
        }

        // Appends " (2)", " (3)", ... until the name is free, ignoring case.
        private fun uniqueName(taken: MutableSet<String>, base: String): String {
            var name = base
            var n = 2
            // For example, with dune and dune (2) already taken, the base Dune yields Dune (3),
            // and dune (3) is then recorded as taken.
            while (taken.contains(name.lowercase())) {
                name = "$base ($n)"
                n++
            }
            taken.add(name.lowercase())
            return name
        }

        /**
         * Prefers an extension from the URL's last segment when BookFormat recognises it. Next it
         * tries MIME substrings for comics and audio, then BookFormat's MIME lookup. Null makes
         * listChildren skip the link; for example, a link to /get/42 typed
         * application/vnd.comicbook+zip gives cbz.
         */
        fun fileExtension(link: OPDSLink, url: String): String? {
            val path = runCatching { URI(url).path ?: "" }.getOrDefault("")
            val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            if (ext.isNotEmpty() && BookFormat.fromExtension(ext) != null) return ext

            val type = link.type?.lowercase().orEmpty()
            if (type.contains("cbz") || type.contains("comicbook+zip")) return "cbz"
            if (type.contains("cbr") || type.contains("comicbook-rar")) return "cbr"
            if (type.contains("audio/mpeg")) return "mp3"
            if (type.contains("audio/mp4") || type.contains("audio/x-m4b")) return "m4b"

            val format = BookFormat.fromMimeType(type)
            return format?.name
        }

    }
}
