/*
 * Compose desktop views for reporting a reader, listing blocked readers, offering report, block
 * and unblock controls, and showing the legal links. The report form keeps its state locally and
 * sends it through the session's report call in a coroutine. It then shows a confirmation dialog
 * that pops the navigation stack. The block and unblock actions all go through the session's
 * checkPersonThen, and only the remember flag and the after callback differ between them.
 * LegalAgreement turns bracket-and-parenthesis link markup into clickable spans that call openUrl.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.ReportReason
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.launch

@Composable
fun ReportScreen(person: ReadersPerson, message: ReadersMessage?) {
    // The session comes from LocalAppState and performs the report. The dispatcher from
    // LocalActions is used only to pop this screen once the user has seen the confirmation.
    val session = LocalAppState.current.navigationState
    val dispatcher = LocalActions.current
    val scope = rememberCoroutineScope()
    // Reason stays null until the user picks one, and the Report button is disabled while it is
    // null. The guard in onClick also returns early in that case.
    var reason by remember { mutableStateOf<ReportReason?>(null) }
    var details by remember { mutableStateOf("") }
    var addBlock by remember { mutableStateOf(false) }
    // While sending, the Report button is replaced by a spinner.
    var sending by remember { mutableStateOf(false) }
    // Setting this flag shows the thank-you dialog at the end of this function. Only a report call
    // that has returned sets it.
    var reportSent by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        TopBar(ReportStrings.reportTitle(person.name, message != null)) {
            if (sending) CircularProgressIndicator(Modifier.padding(end = 8.dp))
            else Button(onClick = {
                val chosen = reason ?: return@Button
                scope.launch {
                    // Sending flips to true before the suspend call, so the spinner replaces the
                    // button and a second report cannot start. Both flags change only after report
                    // returns.
                    sending = true
                    // Details are trimmed, so text that is only whitespace is sent as an empty
                    // string.
                    session.report(person, message, chosen, details.trim(), addBlock)
                    sending = false
                    reportSent = true
                }
            }, enabled = reason != null, content = ReportViewSingletons.reportLabel)
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp).widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The quoted message appears only when a message was passed and its text is non-empty.
            // Its preview is capped at four lines.
            if (message != null && message.text.isNotEmpty()) {
                Text(Localizer.localize("%1$@ wrote", person.name), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text(message.text, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 4)
            }
            Text(
                ReportStrings.reportQuestion(person.name, message != null),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Each ReportReason entry gets one row, in declaration order. Tapping the row or its
            // radio button sets the same reason, so only one is ever selected.
            for (candidate in ReportReason.entries) {
                Row(Modifier.fillMaxWidth().clickable { reason = candidate }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = reason == candidate, onClick = { reason = candidate })
                    Text(Localizer.localize(candidate.title))
                }
            }
            OutlinedTextField(details, { details = it }, placeholder = ReportViewSingletons.reportContent, modifier = Modifier.width(480.dp), maxLines = 6, minLines = 2)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(ReportStrings.alsoBlockLabel(person.name), Modifier.weight(1f))
                Switch(addBlock, { addBlock = it })
            }
            ReportNote(ReportStrings.adminReviewNotice(person.name))
        }
    }
    // Dismissing the dialog and pressing OK both clear the flag and call removeLastItem, which
    // returns to the previous screen. The thank-you text also receives addBlock, so it can mention
    // the block.
    if (reportSent) {
        AlertDialog(
            onDismissRequest = { reportSent = false; dispatcher.removeLastItem() },
            title = ReportViewSingletons.reportedLabel,
            text = { Text(ReportStrings.thankYouMessage(person.name, addBlock)) },
            confirmButton = { TextButton(onClick = { reportSent = false; dispatcher.removeLastItem() }, content = ReportViewSingletons.okLabel) },
        )
    }
}

@Composable
fun BlockedReadersScreen() {
    val session = LocalAppState.current.navigationState
    val scope = rememberCoroutineScope()
    // Keyed on Unit, this refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { session.refreshPersonSelection() }
    Column(Modifier.fillMaxSize()) {
        TopBar(Localizer.localize("Blocked Readers"))
        Column(Modifier.padding(horizontal = 24.dp).widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val blocked = session.persons
            // Null persons means the list is still loading and shows a spinner. An empty list
            // shows help text instead of rows.
            when {
                blocked == null -> CircularProgressIndicator()
                blocked.isEmpty() -> {
                    Text(ReportStrings.noBlockedReaders(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    ReportNote(ReportStrings.blockHelp())
                }
                else -> {
                    blocked.forEach { person ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            ReaderName(person.name, modifier = Modifier.weight(1f))
                            // Unblocking from this list passes after = null, so no callback runs.
                            // Any change in the list depends on the session updating persons.
                            TextButton(onClick = { scope.launch { session.checkPersonThen(person, remember = true, after = null) } }, content = ReportViewSingletons.unblockLabel)
                        }
                    }
                    ReportNote(ReportStrings.blockedReadersNotice())
                }
            }
        }
    }
}

/**
 * A Report button plus either an Unblock button or a Block button, chosen by blocked, followed by
 * a status note. Report pushes the Report screen for this person. Unblock acts at once, while
 * Block first asks for confirmation in a dialog. Both pass the caller's changed callback to
 * checkPersonThen.
 */
@Composable
fun ReportAndBlockSection(person: ReadersPerson, blocked: Boolean, changed: suspend () -> Unit) {
    val session = LocalAppState.current.navigationState
    val dispatcher = LocalActions.current
    val scope = rememberCoroutineScope()
    // The confirmation applies only to blocking. Unblocking needs no second step.
    var confirmBlock by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { dispatcher.addItem(DesktopScreen.Report(person)) }) { Text(Localizer.localize("Report %1$@…", person.name), color = MaterialTheme.colorScheme.error) }
            // Unblock passes remember = true. The confirmed block below passes remember = false
            // with the same callback.
            if (blocked) TextButton(onClick = { scope.launch { session.checkPersonThen(person, remember = true, after = changed) } }) { Text(Localizer.localize("Unblock %1$@", person.name)) }
            else TextButton(onClick = { confirmBlock = true }) { Text(Localizer.localize("Block %1$@…", person.name), color = MaterialTheme.colorScheme.error) }
        }
        ReportNote(ReportStrings.blockedStatus(person.name, blocked))
    }
    if (confirmBlock) {
        AlertDialog(
            onDismissRequest = { confirmBlock = false },
            title = { Text(ReportStrings.blockConfirmation(person.name)) },
            text = ReportViewSingletons.bodyContent,
            confirmButton = { TextButton(onClick = { confirmBlock = false; scope.launch { session.checkPersonThen(person, remember = false, after = changed) } }, content = ReportViewSingletons.blockLabel) },
            dismissButton = { TextButton(onClick = { confirmBlock = false }, content = ReportViewSingletons.cancelLabel) },
        )
    }
}

@Composable
fun SafetyAndLegalSection() {
    val dispatcher = LocalActions.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { dispatcher.addItem(DesktopScreen.BlockedReaders) }, content = ReportViewSingletons.blockedReadersLabel)
            // Both legal buttons go through openUrl, so a browser failure leaves the click with no
            // visible effect.
            TextButton(onClick = { openUrl("https://app.example/terms") }, content = ReportViewSingletons.termsLabel)
            TextButton(onClick = { openUrl("https://app.example/privacy") }, content = ReportViewSingletons.privacyLabel)
        }
        ReportNote(ReportStrings.reportHelp())
    }
}

/** The "By signing up, you agree…" legal line, with the Terms/Privacy links wired to open in the system browser. */
@Composable
fun LegalAgreement(modifier: Modifier = Modifier) {
    // Links take the theme's primary color; the rest of the text uses onSurfaceVariant.
    val linkStyles = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary))
    // [Label](url) markdown marks the links, which become styled clickable link spans that open in the browser.
    val raw = Localizer.localize("By signing up, you agree to the [Terms of Use](https://garrelia.com/terms) and the [Privacy Policy](https://garrelia.com/privacy). There is no tolerance for abuse: anything can be reported, and anyone blocked.")
    val text = buildAnnotatedString {
        // Group 1 captures the label up to the first closing bracket, and group 2 the URL up to
        // the first closing parenthesis. For example, "see [Terms](x) now" becomes the plain text
        // "see ", the link "Terms" and the plain text " now".
        val link = Regex("""\[([^\]]+)]\(([^)]+)\)""")
        // Cursor marks the start of the plain text not yet appended, which is just past the
        // previous match.
        var cursor = 0
        for (match in link.findAll(raw)) {
            // This copies the plain text between the previous match and this one. The markup
            // characters themselves are never appended.
            append(raw, cursor, match.range.first)
            val label = match.groupValues[1]
            val url = match.groupValues[2]
            // The listener is remembered per call site and keyed by url, so a changed URL creates
            // a new listener that opens it.
            val listener = remember(url) { LinkInteractionListener { openUrl(url) } }
            withLink(LinkAnnotation.Clickable(url, linkStyles, listener)) { append(label) }
            // Range.last is inclusive, so adding 1 moves the cursor past the closing parenthesis.
            cursor = match.range.last + 1
        }
        // This appends the text after the last link. When nothing matches, the whole string is
        // appended unchanged.
        append(raw, cursor, raw.length)
    }
    Text(text, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * The shared muted, small-text style for the explanatory notes on every screen in this file.
 */
@Composable
private fun ReportNote(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

/** Opens `url` in the system browser. */
fun openUrl(url: String) {
    // Exceptions from a malformed URI, an unsupported Desktop or a failed browse are caught by
    // runCatching and dropped. Callers therefore never see an error.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
