package com.garrelia.stubs

import com.garrelia.core.storage.CloudApiClient
import com.garrelia.core.storage.CloudAppKey
import com.garrelia.core.storage.CloudProvider
import com.garrelia.core.storage.GoogleDriveStorage
import com.garrelia.core.storage.OneDriveClient
import com.garrelia.core.storage.Platform
import com.garrelia.core.storage.SignInFlow
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Cloud sign-in through the program's own loopback listener, then folder listings, through the
 * program's storage clients against the web stand-ins.
 */
class CloudStandInTest {
    companion object {
        @JvmStatic @BeforeAll fun point() = WebStandIns.point()
        @JvmStatic @AfterAll fun restore() = WebStandIns.restore()
    }

    /** Signs in as the stand-in's account; the "browser" follows the sign-in page's redirect. */
    private suspend fun signIn(provider: CloudProvider, key: CloudAppKey): CloudApiClient {
        // A separate client acts as the browser; OkHttp follows redirects by default, so the
        // sign-in page's redirect is fetched too.
        val browser = OkHttpClient()
        val tokens = SignInFlow.signIn(provider, key, OkHttpClient(), 30_000) { url ->
            thread(isDaemon = true) { browser.newCall(Request.Builder().url(url).build()).execute().close() }
            // The fetch runs on a daemon thread, so the callback returns without waiting for the
            // redirect's response.
            true
        }
        return CloudApiClient(provider, key, tokens, OkHttpClient())
    }

    @Test
    fun `a OneDrive folder is listed after signing in`() = runBlocking<Unit> {
        val provider = CloudProvider.oneDrive
        // OneDrive's key is given no second value here, while Google's below gets one.
        val key = CloudAppKey("7d3c5b0e-1f2a-4c6d-9e8f-0a1b2c3d4e5f", null, provider.getRedirectUri(Platform.desktop, ""))
        // The client is rooted at "Books", so "" lists that folder and the paths it returns are
        // relative to it, such as "Poetry/Leaves of Grass.txt".
        val drive = OneDriveClient(signIn(provider, key), "Books")
        val items = drive.listChildren("")
        // Folders and files come in one list, in name order.
        assertEquals(listOf("Finished", "Moby-Dick.txt", "Poetry", "Pride and Prejudice.txt"), items.map { it.name })
        assertEquals(listOf(true, false, true, false), items.map { it.isFolder })
        assertEquals("Poetry/Leaves of Grass.txt", drive.listChildren("Poetry").single().path)
        // Index 5 is the sixth line of the file.
        assertEquals("Call me Ishmael.", String(drive.readContent("Moby-Dick.txt")).lines()[5])
    }

    @Test
    fun `a Google Drive folder lists its files and folders but not its Google documents`() = runBlocking<Unit> {
        val provider = CloudProvider.googleDrive
        val key = CloudAppKey("wstub-google-app.apps.googleusercontent.com", "wstub-google-secret",
            provider.getRedirectUri(Platform.desktop, ""))
        // Paths here start from the drive's root, so each one carries "Books/".
        val drive = GoogleDriveStorage(signIn(provider, key))
        val items = drive.listChildren("Books")
        assertEquals(listOf("Books/Finished", "Books/Moby-Dick.txt", "Books/Poetry", "Books/Pride and Prejudice.txt"), items.map { it.path })
        // Uploading to an existing path replaces its content, as the read that follows shows.
        drive.upload("Call me Ishmael. Some years ago".toByteArray(), "Books/Moby-Dick.txt")
        assertEquals("Call me Ishmael. Some years ago", String(drive.readContent("Books/Moby-Dick.txt")))
        // Deleted and then uploaded again, the file is back in the folder, not updated in the trash.
        drive.delete("Books/Moby-Dick.txt")
        drive.upload("Call me Ishmael.".toByteArray(), "Books/Moby-Dick.txt")
        // Four entries again, as before the delete, so the new upload appears once in the folder.
        assertEquals(4, drive.listChildren("Books").size)
    }
}
