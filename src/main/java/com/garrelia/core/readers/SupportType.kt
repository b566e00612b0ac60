package com.garrelia.core.readers

/** How a support was paid: for life, as a donation, or every month. */
enum class SupportType(val apiValue: String) {
    /**
     * apiValue carries the value, not the constant name, so keep it when renaming.
     */
    Lifetime("lifetime"),
    Donation("donation"),
    Monthly("monthly")
}
