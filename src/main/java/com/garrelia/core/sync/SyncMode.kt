/*
 * full makes sync refetch every remote book; launch and refresh fetch only unknown ones.
 */
package com.garrelia.core.sync

enum class SyncMode { launch, refresh, full }
