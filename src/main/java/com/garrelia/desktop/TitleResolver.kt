package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.reader.EasierReading
import com.garrelia.core.reader.GoogleFontsRepository

/**
 * Dopasowuje rodzinę do nazwy wpisu: najpierw z listy przechowywanej w bibliotece,
 * a gdy jej tam nie ma — przez zapytanie do repozytorium czcionek.
 */
class TitleResolver(private val library: LibraryController) {

    /** Nazwa aktualnie wyszukiwanej rodziny, null → brak wyszukiwania. */
    var title: String? by mutableStateOf(null)
        private set

    /** Komunikat błędu ostatniego wyszukiwania, null → brak błędu. */
    var status: String? by mutableStateOf<String?>(null)

    /** Dopasowanie bez pobierania — `name3` wpisu o tej samej nazwie (bez względu na wielkość liter). */
    fun matchEntryName(mode: EasierReading.Family): String? =
        library.bookmarkStore.getFamilies()
            .firstOrNull { it.name.equals(mode.name, ignoreCase = true) }?.name

    /** Zwraca nazwę wpisu z listy albo jedną nazwę znalezioną przez repozytorium; null przy błędzie. */
    suspend fun lookupTitle(mode: EasierReading.Family): String? {
        // A local match returns before the search state is set, so `status` keeps any earlier
        // error.
        matchEntryName(mode)?.let { return it }
        title = mode.name
        return try {
            val hits = library.fontLoader.downloader.resolveFontFiles(mode)
            // Cleared only after the repository call returns, so an earlier error stays visible
            // while searching.
            status = null
            // Preferowany jest wynik zawierający pierwsze słowo nazwy; w przeciwnym razie pierwszy wynik.
            val first = mode.name.split(" ").first()
            hits.firstOrNull { it.contains(first, ignoreCase = true) } ?: hits.firstOrNull()
        } catch (e: Exception) {
            status = GoogleFontsRepository.messageOf(e)
            null
        } finally {
            // Runs on success, error and early exit from the try, so the search state never stays
            // set after this call ends.
            title = null
        }
    }
}
