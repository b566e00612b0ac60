/*
 * Builds the filter choices and the scope label for the search form from the mode and from the
 * books a full-text search returned.
 */
package com.garrelia.core.search

import com.garrelia.core.localization.Localizer

object SearchScopeOptions {
    fun getFilters(mode: SearchMode, searchedBooks: TextSearchBooks?): List<SearchFilter> {
        val filters = mutableListOf<SearchFilter>(SearchFilter.Everything, SearchFilter.LibrariesAndShelves)
        if (mode == SearchMode.fullText) {
            // Results appears only when the searched books exist and have at least one key. Null
            // books or empty keys skip it.
            if (!searchedBooks?.keys.isNullOrEmpty()) filters += SearchFilter.Results(searchedBooks!!)
            filters += SearchFilter.OneBook
        }
        return filters
    }

    fun getScopeLabel(
        mode: SearchMode,
        searchedBooks: TextSearchBooks?,
        scope: SearchScope,
        selected: (SearchScope) -> String
    ): String = when {
        // Searched books in full-text mode win over any chosen scope, so the label is their name
        // even when a scope is set.
        mode == SearchMode.fullText && searchedBooks != null -> searchedBooks.name
        scope.isEmpty -> Localizer.localize("All Books")

        else -> selected(scope)
    }

    enum class SearchMode {
        search, advanced, fullText;

        val label: String get() = when (this) {
            search -> Localizer.localize("Search")
            advanced -> Localizer.localize("Advanced")
            fullText -> Localizer.localize("Full Text")
        }
    }

    sealed interface SearchFilter {
        data object Everything : SearchFilter
        data object LibrariesAndShelves : SearchFilter
        data class Results(val books: TextSearchBooks) : SearchFilter
        data object OneBook : SearchFilter
    }
}
