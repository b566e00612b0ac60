/*
 * Shows a dialog for picking a font from three groups: the book's own font, fonts imported into
 * the repository, and fonts installed on the computer, all narrowed by a search query. Adding
 * fonts runs importFonts, which builds an unpacking plan on the IO dispatcher. Loose files are
 * imported at once. A batch that holds archives is parked in the chosenFont state, and
 * showFontArchiveDialog asks the user to accept it. Both routes end in extractFontNames, which
 * imports the planned files and then deletes the unpacked plan. Import messages and failures
 * replace the explanatory text under the search field.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.garrelia.core.archive.FontArchiveUnpacker
import com.garrelia.core.archive.FontArchiveUnpacker.Plan
import com.garrelia.core.localization.Localizer

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/**
 * Picks a font: the book's own, one imported into the book, or one installed
 * on this computer.
 */
@Composable
fun FontChooser(
    fonts: FontFamilyRepository,
    chosen: String?,
    onDismiss: () -> Unit,
    computers: List<String> = remember { systemFontNames() },
    noneTitle: String = Localizer.localize("The Book's Font"),
    about: String = Localizer.localize(
        "Fonts you imported go into the book, so it is read in them on any " +
            "device. Others are named: a device without them shows its own.",
    ),
    choose: (String?) -> Unit,
) {
    // The query filters both lists ignoring case; while it is empty, everything is listed,
    // including the book's-font row.
    var query by remember { mutableStateOf("") }
    // When non-null, this replaces the about text under the search field; setting it back to null
    // brings that text back.
    var error by remember { mutableStateOf<String?>(null) }

    // An imported archive waits here until the user accepts or declines it.
    var chosenFont by remember { mutableStateOf<Plan?>(null) }
    // The scope is kept across recompositions, so imports launched from a click or from the
    // archive dialog share it.
    val scope = rememberCoroutineScope()
    // While a plan is pending, the archive dialog is composed alongside the chooser, and its
    // answer goes to apply.
    chosenFont?.let { plan ->
        val apply: (Boolean) -> Unit = remember(scope, plan, fonts) {
            { applied ->
                chosenFont = null
                // chosenFont is cleared before the coroutine starts, so the archive dialog leaves
                // on the next recomposition whatever the answer.
                scope.launch {
                    // When the user declines, the unpacked files are deleted, nothing is imported
                    // and the current error text is left as it is.
                    if (!applied) {
                        FontArchiveUnpacker.delete(plan)
                        return@launch
                    }
                    // If the user accepts but no family comes back, an error is shown; any import
                    // clears an earlier error.
                    val names = extractFontNames(fonts, plan)
                    error = if (names.isEmpty()) Localizer.localize("No fonts were imported.") else null
                }
            }
        }
        // apply is remembered per scope, plan and repository, so the dialog gets a stable callback
        // while the same plan waits.
        showFontArchiveDialog(plan, apply)
    }

    fonts.revision // reading it makes an import update this list at once
    // Names come from the repository's families; reading revision above makes this recompute after
    // an import.
    val mine = fonts.getFamilies().map { it.name }
        .filter { query.isEmpty() || it.contains(query, ignoreCase = true) }
    // A system font whose name exactly matches one of the book's fonts is dropped here, so it is
    // listed once, under the book's fonts; the match is case-sensitive.
    val installed = computers
        .filterNot { mine.contains(it) }
        .filter { query.isEmpty() || it.contains(query, ignoreCase = true) }

    // The only button just dismisses; picking a row calls choose and leaves closing to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { OwnFontsLambdas.fontLabel() },
        confirmButton = { TextButton(onClick = onDismiss, content = OwnFontsLambdas.cancelButton) },
        text = {
            Column(
                Modifier.width(420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { OwnFontsLambdas.searchLabel() },
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // If chooseFontFiles returns null, the click ends without starting a
                    // coroutine.
                    TextButton(onClick = {
                        val files = chooseFontFiles() ?: return@TextButton
                        scope.launch {
                            // Any exception from the import becomes the error text; an exception
                            // without a message yields null, which shows the about text again.
                            runCatching {
                                importFonts(
                                    fonts,
                                    files,
                                    onNeedsLocals = { chosenFont = it },
                                    onBundled = { message, show ->
                                        error = if (show) message else null
                                    },
                                )
                            }.onFailure { error = it.message }
                        }
                    }, content = OwnFontsLambdas.addFontsButton)
                }
                // One text line carries either the latest import message or error, or the
                // explanation of imported and named fonts.
                Text(
                    error ?: about,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The list has a fixed 320 dp height, so long font lists scroll inside the dialog.
                LazyColumn(Modifier.height(320.dp)) {
                    // The book's-font row is offered only without a query and counts as chosen
                    // when chosen is null.
                    if (query.isEmpty()) {
                        item {
                            FontRow(
                                noneTitle,
                                family = null,
                                chosen = chosen == null,
                                pick = { choose(null) },
                            )
                        }
                    }
                    // Each heading is added only when its group has entries after filtering.
                    if (mine.isNotEmpty()) item(content = OwnFontsLambdas.yourFontsHeader)
                    // Chosen is matched ignoring case, so "Serif" marks a row named "serif".
                    items(mine) { name ->
                        FontRow(
                            name,
                            family = fonts.getFontFamily(name),
                            chosen = name.equals(chosen, ignoreCase = true),
                            pick = { choose(name) },
                        )
                    }
                    if (installed.isNotEmpty()) item(content = OwnFontsLambdas.otherFontsHeader)
                    items(installed) { name ->
                        FontRow(
                            name,
                            family = fonts.getFontFamily(name),
                            chosen = name.equals(chosen, ignoreCase = true),
                            pick = { choose(name) },
                        )
                    }
                }
            }
        },
    )
}

/**
 * Draws one choosable row: the whole row takes clicks, and the name is drawn in its own family, or
 * in the default font when family is null.
 */
@Composable
private fun FontRow(
    name: String,
    family: FontFamily?,
    chosen: Boolean,
    pick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable { pick() }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the check icon to the row's end.
        Text(name, modifier = Modifier.weight(1f), fontFamily = family)
        if (chosen) {
            Icon(Icons.Outlined.Check, Localizer.localize("Chosen"), Modifier.size(20.dp))
        }
    }
}

/**
 * Draws a small section heading in the list's muted colour, with extra space above it.
 */
@Composable
internal fun FontsHeading(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The fonts installed on this computer, or none if they cannot be listed.
 */
private fun systemFontNames(): List<String> = runCatching {
    // Any exception from AWT while listing families gives an empty list, which leaves only the
    // book's fonts and the book's-font row.
    GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getAvailableFontFamilyNames()
        .toList()
}.getOrDefault(emptyList())

/**
 * Imports font files and ZIP archives of them into [fonts]. Loose font files are taken at once and
 * [onBundled] gets what was done (with whether it is worth showing); a batch with archives is
 * unpacked first and handed to [onNeedsLocals] for the user to accept or decline.
 */
internal suspend fun importFonts(
    fonts: FontFamilyRepository,
    files: List<File>,
    onNeedsLocals: (Plan) -> Unit,
    onBundled: (String, Boolean) -> Unit,
) {
    // Each import unpacks into its own folder under the data directory, named with a random UUID,
    // so two imports do not share files.
    val plan = withContext(Dispatchers.IO) {
        FontArchiveUnpacker.plan(files.map { it.name to it }, File(AppDirectories.dataDir, "tmp/fonts-" + UUID.randomUUID()))
    }
    // A single archive in the batch sends the whole plan to confirmation, and nothing is imported
    // here.
    if (plan.archives.isNotEmpty()) {
        onNeedsLocals(plan)
        return
    }
    // With 3 fonts imported and no problems, the message reads "3 fonts added…" and show is false.
    // A problem line or zero fonts makes show true, and the problem lines follow the count.
    val names = extractFontNames(fonts, plan)
    val message = (listOf(Localizer.localize("%1\$@ fonts added to your fonts.", names.size)) + plan.problems).joinToString("\n")
    onBundled(message, plan.problems.isNotEmpty() || names.isEmpty())
}

/** Imports the fonts of an accepted [plan] and removes its unpacked files; the families added. */
internal suspend fun extractFontNames(fonts: FontFamilyRepository, plan: Plan): List<String> = withContext(Dispatchers.IO) {
    // The finally block deletes the unpacked files even when the import throws, and the exception
    // still reaches the caller.
    try {
        fonts.importFamilyNames(plan.files)
    } finally {
        FontArchiveUnpacker.delete(plan)
    }
}

/** Asks whether the fonts found in the imported archives are taken; [apply] gets the answer. */
@Composable
internal fun showFontArchiveDialog(plan: Plan, apply: (Boolean) -> Unit) {
    // Dismissing counts as declining. The import button stays disabled when the plan found no
    // families, so an empty plan can only be cancelled. The scrolling body lists each found
    // family, then the skipped and problem lines in smaller muted text.
    AlertDialog(
        onDismissRequest = { apply(false) },
        title = FontsPageComposables.fontsInArchiveLabelLambda,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                for (family in plan.families) Text(family)
                for (line in plan.skipped + plan.problems) {
                    Text(line, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
        confirmButton = { TextButton(enabled = plan.families.isNotEmpty(), onClick = { apply(true) }, content = FontsPageComposables.importLabelLambda) },
        dismissButton = { TextButton(onClick = { apply(false) }, content = FontsPageComposables.cancelLabelLambda) },
    )
}
