package com.garrelia.core.readers

/** A supporter term: a number of hours, or for good. */
sealed interface SubscriptionTerm {
    /**
     * A term lasting count hours; ForGood has no end.
     */
    data class Hours(val count: Int) : SubscriptionTerm
    data object ForGood : SubscriptionTerm
}
