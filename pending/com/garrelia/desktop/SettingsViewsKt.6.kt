/*
 * Builds a settings section that shows the language the library controller reports, with a button
 * and a dropdown anchored to it, and defines small helpers around Compose MutableState for a form
 * with title, author, publisher and a ConnectionSecurity choice. The helpers only read or write
 * the `value` of the state they are given. Writing a value recomposes whatever reads it.
 * LanguageMenu lists every ConnectionSecurity entry, and picking one stores it and then calls
 * onClose. searchAndReset reads all four form states, passes them to the controller's addLibrary,
 * and then resets them to their defaults.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text as TextLabel

@Composable
private fun LanguageSection() {
    // The controller comes from a composition local, so this section only works inside a tree that
    // provides LocalLibraryController.
    val controller = LocalLibraryController.current
    val selected = controller.getSystemLanguage()
    // remember keeps the open flag across recompositions, and it starts false so the menu is
    // closed when the section first appears. The flag is lost if the section leaves composition.
    val menuExpanded = remember { mutableStateOf(false) }
    TextLabel(
        Localizer.localize("Language"),
        modifier = Modifier.padding(top = 16.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold
    )
    // The Box wraps the button and the DropdownMenu together, so the menu opens anchored to the
    // button.
    Box {
        TextButton(onClick = { expand(menuExpanded) }) { languageLabel(selected, this) }
        DropdownMenu(
            expanded = isExpanded(menuExpanded),
            onDismissRequest = { collapse(menuExpanded) }
        ) { languageDropdown(controller, menuExpanded, selected, this) }
    }
    TextLabel(
        Localizer.localize("The language of the app. \u201cSystem Default\u201d follows this device's language where the app has it, and is English otherwise."),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

private fun getTitleText(titleText: MutableState<String>) =
    titleText.value

private fun setTitleText(titleText: MutableState<String>, value: String) {
    titleText.value = value
}

private fun getAuthorText(authorText: MutableState<String>) =
    authorText.value

private fun setAuthorText(authorText: MutableState<String>, value: String) {
    authorText.value = value
}

private fun getPublisherText(publisherText: MutableState<String>) =
    publisherText.value

private fun setPublisherText(publisherText: MutableState<String>, value: String) {
    publisherText.value = value
}

private fun getSelectedLanguage(selectedLanguage: MutableState<ConnectionSecurity>) =
    selectedLanguage.value

private fun setSelectedLanguage(selectedLanguage: MutableState<ConnectionSecurity>, value: ConnectionSecurity) {
    selectedLanguage.value = value
}

private fun onTitleChanged(titleText: MutableState<String>, value: String) {
    setTitleText(titleText, value)
}

@Composable
private fun LanguageMenu(
    selectedLanguage: MutableState<ConnectionSecurity>,
    onClose: () -> Unit
) {
    // Items follow the declaration order of ConnectionSecurity.entries, one per entry, so adding
    // an entry adds a menu item automatically.
    ConnectionSecurity.entries.forEach { language ->
        DropdownMenuItem(
            text = { LanguageMenuItemText(language) },
            onClick = { selectLanguageAndClose(language, onClose, selectedLanguage) }
        )
    }
}

@Composable
private fun LanguageMenuItemText(language: ConnectionSecurity) {
    // The entry's displayName is used as a key for Localizer.lookup, so the shown text depends on
    // the current localization.
    TextLabel(Localizer.localize(language.displayName))
}

private fun selectLanguageAndClose(
    language: ConnectionSecurity,
    onClose: () -> Unit,
    selectedLanguage: MutableState<ConnectionSecurity>
) {
    // The choice is stored before onClose runs, so anything onClose triggers already sees the new
    // value.
    setSelectedLanguage(selectedLanguage, language)
    onClose()
}

private fun onAuthorChanged(authorText: MutableState<String>, value: String) {
    setAuthorText(authorText, value)
}

private fun onPublisherChanged(publisherText: MutableState<String>, value: String) {
    setPublisherText(publisherText, value)
}

// Submits the entered values, then clears the form back to its defaults.
private fun searchAndReset(
    controller: LibraryController,
    titleText: MutableState<String>,
    authorText: MutableState<String>,
    publisherText: MutableState<String>,
    selectedLanguage: MutableState<ConnectionSecurity>
) {
    // All four values are read here, before the resets below. Doing the resets first would pass
    // three empty strings and ConnectionSecurity.automatic to addLibrary.
    controller.addLibrary(
        getTitleText(titleText),
        getAuthorText(authorText),
        getPublisherText(publisherText),
        getSelectedLanguage(selectedLanguage)
    )
    setTitleText(titleText, "")
    setAuthorText(authorText, "")
    setPublisherText(publisherText, "")
    // The reset goes to ConnectionSecurity.automatic, not to the first item in entries.
    setSelectedLanguage(selectedLanguage, ConnectionSecurity.automatic)
}

private fun isMenuExpanded(menuExpanded: MutableState<Boolean>) =
    menuExpanded.value

/**
 * Writing the value recomposes readers such as a DropdownMenu's expanded flag, so passing true
 * shows the menu and false hides it.
 */
private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) {
    menuExpanded.value = value
}

private fun openMenu(menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, true)
}

private fun closeMenu(menuExpanded: MutableState<Boolean>) {
    setMenuExpanded(menuExpanded, false)
}
