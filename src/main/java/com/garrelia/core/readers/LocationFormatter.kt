package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

object LocationFormatter {
    /** Prefixes "@" unless the text already starts with it. */
    fun withAtPrefix(place: String): String = if (place.startsWith("@")) place else "@$place"

    /** Formats "Region, Country", with the country passed through [countryName]. Returns null
     *  when both are missing or empty. */
    fun formatPlace(region: String?, country: String?, countryName: (String) -> String): String? {
        // Empty strings count as missing, and countryName runs only for a non-empty country.
        val parts = listOfNotNull(
            region?.takeIf { it.isNotEmpty() },
            country?.takeIf { it.isNotEmpty() }?.let(countryName),
        )
        // E.g. "Bavaria" and "DE" give "Bavaria, " plus countryName("DE"); a region alone gives
        // just "Bavaria".
        return parts.takeIf { it.isNotEmpty() }?.joinToString(", ")
    }

    /** Describes the user's place, with a fallback text when unknown and a note when it was
     *  not chosen by the user. */
    fun describePlace(user: ReadersUser, countryName: (String) -> String): String {
        val place = formatPlace(user.region, user.country, countryName)
            ?: return Localizer.localize("Place not known")
        // The note is added only when neither country nor region was chosen.
        return if (user.chosenCountry == null && user.chosenRegion == null) Localizer.localize("%1\$@ (found from your connection)", place) else place
    }
}
