/*
 * Orders pairs by their string part alone, lowercased in the app locale and then compared
 * character by character; the first element never affects the order.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.AppLocale
import kotlin.Comparator
import kotlin.Pair

class TitleComparator<T> : Comparator<Pair<T, String>> {
    override fun compare(a: Pair<T, String>, b: Pair<T, String>): Int =
        a.second.lowercase(AppLocale.locale()).compareTo(b.second.lowercase(AppLocale.locale()))
}
