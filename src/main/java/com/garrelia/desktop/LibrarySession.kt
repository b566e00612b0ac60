package com.garrelia.desktop

import com.garrelia.core.client.CalibreClient
import com.garrelia.core.client.CalibreTransport
import com.garrelia.core.client.ConnectionState
import com.garrelia.core.client.ServerConfig
import com.garrelia.core.opds.BrowseEntry
import com.garrelia.core.sync.BookStore
import com.garrelia.core.sync.CatalogSync
import com.garrelia.core.sync.LocalSync
import com.garrelia.core.sync.SnapshotStore
import com.garrelia.core.sync.SyncSource
import java.io.File

/**
 * One open library: the catalogue client, the offline store and its sync source.
 *
 * For a Calibre server account with a library, a control client is opened on top of the
 * catalogue client and syncing goes through it; otherwise the library syncs locally and
 * has no control client.
 */
class LibrarySession(
    val account: LibraryAccount,
    password: String,
    catalogs: File,
) {
    var password: String = password
        private set

    /** Catalogue client. */
    val catalogClient = CalibreTransport(account.server, account.security)

    /** Offline store of this library. */
    val syncStore = BookStore()

    /** Control client; null unless the account is a Calibre server with a library. */
    val deviceClient: CalibreClient?

    /** Catalog sync through the control client, else local sync. */
    val syncer: SyncSource

    private var connectionState: ConnectionState = ConnectionState.NotLoggedIn

    var entries: List<BrowseEntry> = emptyList()

    var loading: Boolean = false

    /**
     * Control client and catalog sync need both a Calibre server account and a library; a Calibre
     * server account without a library falls back to local sync.
     */
    init {
        val snap = SnapshotStore(catalogs, account.server, account.accountLabel)
        val library = account.calibreLibrary
        if (account.kind == LibraryAccount.Kind.calibreServer && library != null) {
            val client = CalibreClient(catalogClient)
            deviceClient = client
            syncer = CatalogSync(client, library, syncStore, snap)
        } else {
            deviceClient = null
            syncer = LocalSync(catalogClient, syncStore, snap)
        }
        // Credentials are null only when username and password are both empty; if just one is
        // empty, credentials are still set with that empty part.
        catalogClient.useCredentials(
            if (account.username.isEmpty() && password.isEmpty()) {
                null
            } else {
                CalibreTransport.Credentials(account.username, password)
            },
        )
    }

    /**
     * True whenever a control client was created in init; it never reads connectionState, which
     * starts as NotLoggedIn.
     */
    val isDeviceConnected: Boolean get() = deviceClient != null

    /** Bundles this library's id, clients, Calibre library and sync source. */
    fun createSession(): ServerConfig =
        ServerConfig(
            address = account.id,
            session = catalogClient,
            handler = deviceClient,
            username = account.calibreLibrary ?: "",
            syncer = syncer,
        )
}
