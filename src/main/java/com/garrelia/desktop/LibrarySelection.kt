package com.garrelia.desktop

import com.garrelia.core.support.CountHelper
import com.garrelia.core.support.FeatureLimits
import com.garrelia.core.support.LockedFeature

/**
 * The online-library count: the signed-in accounts, keyed by server and username, together with
 * the storage libraries.
 */
internal fun countSyncedAccounts(controller: LibraryController): Int {
    // Server and username are joined with "|" so each account has a single key.
    val accountKeys = controller.accounts.map { "${it.server}|${it.username}" }
    return CountHelper.countDistinct(accountKeys, controller.storage.libraries.size)
}

/** The device-library count derived from the known devices. */
internal fun countDevices(controller: LibraryController): Int =
    CountHelper.increment(controller.deviceLibraryStore.getLibraries().size)

/**
 * Whether an online library may be opened: always for an account that is already signed in,
 * otherwise only within the online-library limit. Shows the locked feature when not allowed.
 */
internal fun ensureOnlineAccount(controller: LibraryController, account: LibraryAccount? = null): Boolean {
    // An account already signed in passes without counting, so reopening it never meets the limit.
    if (account != null && controller.accounts.any { it.server == account.server && it.username == account.username }) return true
    val limits = controller.featureLimits
    if (limits.isWithinLimit(countSyncedAccounts(controller), limits.onlineLibraries)) return true
    controller.showLockedFeature(LockedFeature.onlineLibraries)
    return false
}

/**
 * Whether a device library may be attached within the device-library limit. Shows the locked
 * feature when not allowed.
 */
internal fun ensureDeviceLibrary(controller: LibraryController): Boolean {
    val limits = controller.featureLimits
    if (limits.isWithinLimit(countDevices(controller), limits.deviceLibraries)) return true
    controller.showLockedFeature(LockedFeature.deviceLibraries)
    return false
}

/**
 * The display names the library limits close: online sources, keyed by account, beyond the
 * online-library limit and the other sources beyond the device-library limit. Empty unless the
 * limits close libraries beyond them.
 */
internal fun selectionKeys(list: List<LibrarySource>, limits: FeatureLimits): Set<String> {
    // With no closing beyond limits nothing is selected, and selectedEntryIds then returns empty
    // too.
    if (!limits.closesBeyondLimits) return emptySet()
    val accounts = ArrayList<Pair<String, String>>()
    val devices = ArrayList<Pair<String, String>>()
    // Storage libraries share the online pool with accounts, as in countSyncedAccounts.
    for (source in list) when (source) {
        is LibrarySource.Account ->
            accounts.add(source.displayName to "${source.account.server}|${source.account.username}")
        is LibrarySource.Storage ->
            accounts.add(source.displayName to source.displayName)
        // The local library counts against the device-library limit, not the online one.
        LibrarySource.Local,
        is LibrarySource.Device -> devices.add(source.displayName to source.displayName)
    }
    // Each pool is picked separately against its own limit, so one pool cannot use the other's
    // slots.
    return limits.pickLibraries(accounts, limits.onlineLibraries) +
        limits.pickLibraries(devices, limits.deviceLibraries, "device:")
}

/** The uri prefixes of the libraries the limits keep. Empty when [selectionKeys] closes none. */
internal fun selectedEntryIds(controller: LibraryController): Set<String> {
    val list = LibraryActions.listAllLibraries(controller)
    val selected = selectionKeys(list, controller.featureLimits)
    if (selected.isEmpty()) return emptySet()
    // Matching is by display name, so sources sharing a display name are kept or dropped together.
    return list.filter { it.displayName !in selected }.map { it.uriPrefix }.toSet()
}
