package com.garrelia.core.readers

import kotlinx.serialization.Serializable

/**
 * Temel & Ek bildirim kategorileri (`null` olan alanlar açık kabul edilir).
 */
@Serializable
data class ReadersNotifications(
    val friendRequests: Boolean = true,
    val friendAccepted: Boolean = true,
    val loanRequests: Boolean = true,
    val loansReady: Boolean = true,
    val clubMentions: Boolean = true,
    val clubAll: Boolean = false,
    val sharedInvites: Boolean? = null,     // default açık
    val giftCodes: Boolean? = null,         // default açık
    val deviceBooks: Boolean? = null,       // default açık
) {
    /**
     * A null field counts as enabled, so each of these three getters returns false only when the
     * stored value is explicitly false.
     */
    val isSharedInvitesEnabled get() = sharedInvites ?: true
    val isGiftCodesEnabled get() = giftCodes ?: true
    val isDeviceBooksEnabled get() = deviceBooks ?: true
}
