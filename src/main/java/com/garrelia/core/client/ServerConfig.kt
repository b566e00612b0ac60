package com.garrelia.core.client

import com.garrelia.core.sync.SyncSource

/**
 * Connection details together with the [session] client, the optional [handler] client and the
 * [syncer] that stores results.
 */
class ServerConfig(
    val address: String,
    val session: CalibreTransport,
    val handler: CalibreClient?,
    val username: String,
    val syncer: SyncSource,
)
