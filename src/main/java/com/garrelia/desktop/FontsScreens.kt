/*
 * Builds the desktop Fonts screen, the Google Fonts page, and the small list pieces and file
 * picker they use. FontsScreen lists the app's imported families from the bookmark store and the
 * families the font installer scans. It re-reads each list only when the value tied to it changes:
 * the store's own revision, or a local counter bumped after each install or removal finishes.
 * Imports, installs and removals run on the IO dispatcher inside the screen's coroutine scope,
 * then update state back in that scope. FontsPage fetches the Google Fonts list once per
 * repository, filters it by the search text and renders each match through FontItemContent.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.FontFile
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text

// The Fonts screen: the fonts imported into the app, those installed for every app, and the
// Google Fonts page that fetches more.

/** The fonts books and the interface can be read in, and where they come from. */
@Composable
fun FontsScreen() {
    val controller = LocalAppState.current
    val navigation = LocalActions.current
    val fonts = controller.bookmarkStore
    val installer = controller.fontInstaller
    val scope = rememberCoroutineScope()
    // Text for the status line; null hides the line, and each finished import replaces it.
    var message by remember { mutableStateOf<String?>(null) }
    // Bumped after every install or removal, so the remembered scan below is thrown away and
    // redone.
    var installedRevision by remember { mutableStateOf(0) }
    // Re-read only when the store's revision changes; a change that leaves revision as it was
    // keeps the old list on screen.
    val families = remember(fonts.revision) { fonts.getFamilies() }
    val installed = remember(installedRevision) { installer.scanFamilies() }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Fonts")) {
            // A cancelled or empty pick returns before any coroutine starts.
            TextButton(onClick = {
                val files = chooseFontFiles() ?: return@TextButton
                scope.launch {
                    // The import runs off the UI thread, and added is whatever count importFiles
                    // returns; 3 fills %1$@ to give "3 fonts added to your fonts."
                    val added = withContext(Dispatchers.IO) { fonts.importFiles(files) }
                    message = Localizer.localize("%1\$@ fonts added to your fonts.", added)
                }
            }, content = FontsPageComposables.importFilesLabelLambda)
            TextButton(onClick = { navigation.addItem(DesktopScreen.GoogleFonts) }, content = FontsPageComposables.getGoogleFontsLabelLambda)
        }
        message?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall) }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp).widthIn(max = 760.dp)) {
            item(content = FontsPageComposables.fontsIntroLambda)
            item(content = FontsPageComposables.importedTextLambda)
            // The placeholder appears only when the store has no families; the section texts
            // around it always show.
            if (families.isEmpty()) item(content = FontsPageComposables.noneYetTextLambda)
            // Keys are prefixed "own:" and "installed:" because one family can sit in both lists,
            // and LazyColumn rejects two items with the same key.
            items(families, key = { "own:" + it.name }) { family ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Each name is drawn in its own face, looked up by name from the store.
                        Text(family.name, fontFamily = fonts.getFontFamily(family.name), style = MaterialTheme.typography.titleMedium)
                        Text(Localizer.localize("%1\$@ files", family.files.size), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The install button disappears once the installer reports the family;
                    // installedFamilies() is asked again on every composition of the row.
                    if (family.name !in installer.installedFamilies()) {
                        TextButton(onClick = {
                            scope.launch {
                                // Installs just this family, its name mapped to all its files. The
                                // counter is bumped only after installFonts returns, so the rescan
                                // follows the write, and a throw leaves the counter unchanged.
                                withContext(Dispatchers.IO) { installer.installFonts(mapOf(family.name to family.files)) }
                                installedRevision++
                            }
                        }, content = FontsPageComposables.installFamilyForEveryAppLabelLambda)
                    }
                    // The delete runs directly in the click, with no coroutine; the list above
                    // updates only through fonts.revision.
                    TextButton(onClick = { fonts.deleteFamily(family.name) }, content = FontsPageComposables.deleteFontLabelLambda)
                }
                HorizontalDivider()
            }
            item(content = FontsPageComposables.keptInCalibreTextLambda)
            item(content = FontsPageComposables.dividerItemLambda)
            item(content = FontsPageComposables.installedHeaderLambda)
            // These rows come from scanFamilies(), but the remove button below checks
            // installedFamilies(), so a scanned family missing from that set is listed with no
            // button.
            items(installed, key = { "installed:" + it.name }) { family ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(family.name, Modifier.weight(1f), fontFamily = fonts.getFontFamily(family.name))
                    if (family.name in installer.installedFamilies()) {
                        TextButton(onClick = {
                            scope.launch {
                                // As with install, the removal runs on IO, and the rescan comes
                                // only once removeFonts returns.
                                withContext(Dispatchers.IO) { installer.removeFonts(listOf(family.name)) }
                                installedRevision++
                            }
                        }, content = FontsPageComposables.removeFromEveryAppLabelLambda)
                    }
                }
                HorizontalDivider()
            }
            item(content = FontsPageComposables.footerSpacerLambda)
        }
    }
}

/** Google Fonts: find a family and import it into the app's own fonts. */
@Composable
fun FontsPage() {
    val controller = LocalAppState.current
    // One loader is kept per controller; repository is its downloader, read again on each
    // composition.
    val loader = remember(controller) { DesktopFontLoader(controller) }
    val repository = loader.downloader
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    val importing = remember { mutableStateOf("") }
    val removing = remember { mutableStateOf(false) }
    // Fetches the list without force when the page first composes or the repository changes; Try
    // Again below passes force = true.
    LaunchedEffect(repository) { repository.refreshFontList() }
    // The value is discarded; reading it during composition makes the page depend on
    // loader.version, so if that is state, a change to it recomposes the page.
    loader.version
    // A blank query shows every font. Otherwise the trimmed query is matched case-insensitively
    // anywhere in the name, so " rob " matches "Roboto".
    val shown = repository.fonts.filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Google Fonts"))
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 20.dp), singleLine = true, label = FontsPageComposables.searchGoogleFontsLabelLambda)
        repository.error?.let { error ->
            Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { scope.launch { repository.refreshFontList(force = true) } }, content = FontsPageComposables.tryAgainLabelLambda)
            }
        }
        // The spinner shows only while the full list is empty and no error is set; a search with
        // no matches does not bring it back.
        if (repository.fonts.isEmpty() && repository.error == null) CircularProgressIndicator(Modifier.padding(24.dp))
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            // Rows are keyed by name, so two fonts in shown with the same name would clash.
            items(shown.size, key = { shown[it].name }) { index ->
                FontItemContent(shown, loader, repository, controller, scope, importing, removing).renderItem(this, index)
            }
        }
    }
}

/** A heading of the fonts list. */
@Composable
internal fun FontName(text: String) {
    Text(text, Modifier.padding(top = 16.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

/** What becomes of the fonts of a part of the list. */
@Composable
internal fun FontStatus(text: String) {
    Text(text, Modifier.padding(vertical = 6.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The line between the fonts list's parts. */
@Composable
internal fun SectionDivider() {
    HorizontalDivider(Modifier.padding(vertical = 12.dp))
}

/** The room left under the fonts list. */
@Composable
internal fun FontsScreenHeader() {
    Spacer(Modifier.height(24.dp))
}

/** Lets the user pick font files, or ZIP archives of them; null when cancelled. */
internal fun chooseFontFiles(): List<File>? {
    // The dialog has no owner frame; making it visible blocks this call until the user closes it,
    // since a LOAD FileDialog is modal.
    val dialog = FileDialog(null as java.awt.Frame?, Localizer.localize("Import Font Files or ZIP Archives…"), FileDialog.LOAD)
    dialog.isMultipleMode = true
    // Tests the lowercased text after the last dot, so "A.TTF" passes when "ttf" is supported; a
    // name with no dot is tested whole.
    dialog.setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in FontFile.supportedExtensions }
    dialog.isVisible = true
    // A cancelled dialog gives an empty array, which takeIf turns into the null that callers check
    // for.
    return dialog.files?.toList()?.takeIf { it.isNotEmpty() }
}

/** Shows [text] in the fonts screen's status line, [failed] marking it as a failure. */
internal fun updateSelection(status: MutableState<String>, failed: MutableState<Boolean>, text: String, isFailure: Boolean) {
    // Sets both states together, so the text and its failure mark always change at the same time.
    status.value = text
    failed.value = isFailure
}

/**
 * One font family's row of a fonts list: its [name] drawn in the family itself ([current]), how many
 * files it has, a mark when it is the [selected] one; a click runs [onClick], and [preview], when
 * given, shows a "Try It" button.
 */
@Composable
internal fun showFontButton(
    name: String,
    current: FontFamily?,
    count: Int,
    selected: Boolean,
    preview: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area takes clicks as well.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A null weight leaves it to titleMedium; only the selected row is bold.
            Text(name, fontFamily = current, style = MaterialTheme.typography.titleMedium,
                fontWeight = if (selected) FontWeight.Bold else null)
            Text(Localizer.localize("%1\$@ files", count), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The button handles its own clicks inside the clickable row, so tapping it runs preview
        // rather than onClick.
        if (preview != null) TextButton(onClick = preview) { Text(Localizer.localize("Try It")) }
    }
    HorizontalDivider()
}
