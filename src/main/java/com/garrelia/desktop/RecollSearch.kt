/*
 * Lets the user configure and read Recoll full-text search. RecollSettingsDialog edits the webui
 * address, the library whose books its hits open, the user name and the password, and hands all
 * four to the search engine in one call. If that call throws, the dialog stays open with the
 * error; otherwise it is dismissed. RecollHits lists the TextHits it is given in a scrolling
 * column; a hit whose file belongs to a known book opens that book.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garrelia.core.client.HtmlHelper
import com.garrelia.core.localization.Localizer
import com.garrelia.core.search.TextHit
import androidx.compose.material3.Text

/**
 * Recoll: the address of a recoll-webui that indexes a server library's files, the library it
 * indexes (so that a hit opens its book), and its user name and password.
 */
@Composable
fun RecollSettingsDialog(dismiss: () -> Unit) {
    val controller = LocalAppState.current
    val engine = controller.searchEngine
    val current = engine.recoll.value
    // The fields are seeded once from the current settings, or left empty when there are none. The
    // remember calls have no keys, so later changes to the settings do not reach an open dialog.
    var address by remember { mutableStateOf(current?.address.orEmpty()) }
    var library by remember { mutableStateOf(current?.library.orEmpty()) }
    var user by remember { mutableStateOf(current?.username.orEmpty()) }
    // The password does not come from the settings object; it is read separately from the engine.
    var password by remember { mutableStateOf(engine.recollPassword()) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("Recoll") },
        text = {
            Column {
                Text(Localizer.localize("Full-Text Search also asks recoll-webui, which indexes the files of a calibre library; a hit in one of its books opens the book."), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(address, { address = it }, Modifier.width(460.dp), singleLine = true, label = SearchViewComposables.webuiAddressLabel)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(Localizer.localize("Its Library"))
                    Box {
                        var open by remember { mutableStateOf(false) }
                        TextButton(onClick = { open = true }) {
                            // Shows the title of the account whose id equals the chosen library,
                            // or "None" when no account matches.
                            Text(controller.accounts.firstOrNull { it.id == library }?.displayTitle ?: Localizer.localize("None"))
                        }
                        DropdownMenu(open, { open = false }) {
                            for (account in controller.accounts) {
                                // Picking an account stores its id as the library and closes the
                                // menu.
                                DropdownMenuItem(text = { Text(account.displayTitle) }, onClick = { open = false; library = account.id })
                            }
                        }
                    }
                }
                OutlinedTextField(user, { user = it }, Modifier.width(460.dp), singleLine = true, label = SearchViewComposables.usernameLabel)
                // PasswordVisualTransformation only masks what is shown; the field's value keeps
                // the plain text that is saved.
                OutlinedTextField(password, { password = it }, Modifier.width(460.dp), singleLine = true, label = { Text(Localizer.localize("Password")) }, visualTransformation = PasswordVisualTransformation())
                // Set when saving throws; the dialog stays open so the entries can be corrected.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                // A blank address takes Recoll away again.
                runCatching { engine.updateRecollSettings(address, library, user, password) }
                    .onSuccess { dismiss() }
                    .onFailure { error = it.errorMessage() }
            }, content = SearchViewComposables.saveLabel)
        },
        dismissButton = { TextButton(onClick = dismiss, content = SearchViewComposables.cancelDialogLabel) },
    )
}

/** Recoll's hits: each file's title, author and passage; one of the library's books opens its page. */
@Composable
fun RecollHits(hits: List<TextHit>) {
    val controller = LocalAppState.current
    val navigation = LocalActions.current
    // The list grows to at most 320 dp tall and scrolls beyond that.
    Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Text(Localizer.localize("Recoll: %1\$@ files", hits.size), style = MaterialTheme.typography.titleSmall)
        for (found in hits) {
            val book = found.book
            // The row is clickable only when the hit maps to a book; rows without a book show
            // their text but do nothing when tapped.
            Column(Modifier.fillMaxWidth().clickable(enabled = book != null) { book?.let { requestBookAction(controller, navigation, it) } }.padding(vertical = 6.dp)) {
                Text(found.hit.title, fontWeight = FontWeight.SemiBold)
                Text(
                    listOf(found.hit.author, book?.let { controller.libraryName(it) } ?: found.hit.path).filter { it.isNotEmpty() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The snippet's HTML is turned into plain text and cut to at most three lines.
                Text(HtmlHelper.toPlainText(found.hit.snippetHTML), style = MaterialTheme.typography.bodyMedium, maxLines = 3)
            }
            // A divider follows every hit, the last one included.
            HorizontalDivider()
        }
    }
}
