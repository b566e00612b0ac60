package com.garrelia.desktop

import com.garrelia.core.storage.StorageLibrary
import com.garrelia.core.store.DeviceLibrary

/**
 * Each `when` below lists all four sources without an else, so a new subclass must be added to all
 * three.
 */
sealed class LibrarySource {
    /** A library account. */
    data class Account(val account: LibraryAccount) : LibrarySource()

    /** A device library. */
    data class Device(val library: DeviceLibrary) : LibrarySource()

    /** The local library. */
    data object Local : LibrarySource()

    /** A storage library. */
    data class Storage(val library: StorageLibrary) : LibrarySource()

    /** Name identifying this source. */
    val displayName: String get() =
        when (this) {
            is Account -> account.id
            /**
             * The local library's display name is "device:", which differs from its URI prefix
             * "local:".
             */
            Local -> "device:"
            is Device -> library.deviceKey
            is Storage -> library.id
        }

    /**
     * Prefix for this source's entry URIs: the account id, `local:` for the local library,
     * or the library's key or id.
     */
    val uriPrefix: String get() =
        when (this) {
            is Account -> account.id
            Local -> "local:"
            is Device -> library.localKey
            is Storage -> library.id
        }

    /**
     * Where this source's content lives: an empty string for the local library, the
     * library's key or id otherwise, and `null` for an account.
     */
    fun location(): String? =
        when (this) {
            is Account -> null
            // An empty string, not null, keeps the local library apart from an account, which has
            // no location.
            Local -> ""
            is Device -> library.localKey
            is Storage -> library.id
        }
}

/** The same sources, under the name the sidebar uses for them. */
typealias BrowseEvent = LibrarySource
