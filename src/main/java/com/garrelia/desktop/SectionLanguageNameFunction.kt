package com.garrelia.desktop

/** Function reference to [sectionLanguageName]. */
private val sectionLanguageNameFunction: (String) -> String = ::languageDisplayName
