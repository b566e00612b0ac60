package com.garrelia.core.readers

/**
 * Holds the current device unlock.
 */
interface DeviceUnlockHolder {
    /**
     * Nullable: null means no device unlock is currently held.
     */
    fun getUnlock(): DeviceUnlock?

    fun setUnlock(unlock: DeviceUnlock?)
}
