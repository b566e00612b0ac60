/*
 * Pairs each listed country code with its name in the app locale, sorted case-insensitively by
 * name.
 */
package com.garrelia.core.home

import com.garrelia.core.localization.AppLocale
import java.util.Locale

fun countryNamesSorted(): List<Pair<String, String>> =
    TopListFetcher.listCountryCodes()
        .map { code -> code to countryName(code) }
        .sortedBy { (_, name) -> name.lowercase() }

fun countryName(code: String): String {
    val name = Locale("", code).getDisplayCountry(AppLocale.locale())
    // An empty display name falls back to the raw code.
    return name.ifEmpty { code }
}
