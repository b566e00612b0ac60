package com.garrelia.core.readers

/** The Home shelves. Each exposes its own empty-state copy and its books from
 *  a given [ReadersHome]. */
enum class HomeSection {
    friends, friendsWant, nearby, nearbyWant, countryRead, countryWant, allRead, allWant, reviewed;

    /**
     * True only for the four Want shelves; reviewed is false here and in isCountry.
     */
    val isWant: Boolean
        get() = this == friendsWant || this == nearbyWant || this == countryWant || this == allWant

    /**
     * Also true for allRead and allWant, though hasContent asks for a country only on countryRead
     * and countryWant.
     */
    val isCountry: Boolean
        get() = this == countryRead || this == countryWant || this == allRead || this == allWant

    /** Whether this shelf applies to [home]: the friend shelves need friends, the
     *  country shelves need a country; every other shelf always applies. */
    fun hasContent(home: ReadersHome?): Boolean = when (this) {
        // A null home fails the friend and country checks but still passes every other shelf.
        friends, friendsWant -> home?.hasFriends == true
        countryRead, countryWant -> home?.country != null
        else -> true
    }

    /** This shelf's books from [home]. */
    fun itemsFor(home: ReadersHome?): List<ReadersBook> = when (this) {
        // A null home, or a null list on it, gives an empty list through orEmpty.
        friends -> home?.friends
        friendsWant -> home?.friendsWant
        nearby -> home?.nearby
        nearbyWant -> home?.nearbyWant
        countryRead -> home?.countryRead
        countryWant -> home?.countryWant
        allRead -> home?.allRead
        allWant -> home?.allWant
        reviewed -> home?.reviewed
    }.orEmpty()

    val emptyMessage: String
        get() = when (this) {
            friends -> "Your friends have not opened a book here lately."
            friendsWant -> "Your friends have nothing on their Want to Read."
            nearby -> "No one near you has shared a book yet."
            nearbyWant -> "No one near you wants a book yet."
            countryRead -> "Nothing read here yet."
            countryWant -> "Nothing wanted here yet."
            allRead -> "Nothing read yet."
            allWant -> "Nothing wanted yet."
            reviewed -> "No reviews yet."
        }
}
