package com.garrelia.core.search

import com.garrelia.core.search.SearchScopeOptions.SearchMode

/** Holds the current values of the search form. */
class SearchFormState {
    var mode: SearchMode? = null
    var books: TextSearchBooks? = null
    var query: String = ""
    var title: String = ""
    /**
     * Each state gets its own AdvancedForm, not one shared between instances.
     */
    var options: AdvancedForm = AdvancedForm()
    var expanded: Boolean = false
}
