/*
 * Maps a platform string, by default ReadersClient.getPlatform(), to a checkout kind: "android"
 * gives Sheet, and any other value gives Checkout.
 */
package com.garrelia.core.readers

/** How a checkout is settled. */
enum class CheckoutKind(val value: String) {
    Sheet("sheet"),
    Checkout("checkout"),
    ;

    companion object {
        fun fromValue(value: String = ReadersClient.getPlatform()): CheckoutKind = when (value) {
            "android" -> Sheet
            else -> Checkout
        }
    }
}
