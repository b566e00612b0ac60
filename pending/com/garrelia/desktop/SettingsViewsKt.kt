/*
 * Builds the desktop settings screen as a top bar over one scrolling, width-capped column of
 * sections, with an inline form for adding a library server in the middle. The form keeps four
 * remembered drafts: draftTitle for the server URL, draftAuthor for the username, draftPublisher
 * for the password, and draftSecurity for the connection mode. Add Library hands these to the
 * theme controller's addLibrary. A few parts appear only under conditions read from the controller
 * on each composition: its library list, isSyncing, result and statusMessage.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.client.ConnectionSecurity
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

@Composable
fun SettingsScreen() {
    // The controller is read from AppTheme.current and is the only route from this screen to
    // library state and the add action.
    val controller = AppTheme.current
    // These drafts survive recomposition through remember but are lost when the screen leaves
    // composition.
    var draftTitle by remember { mutableStateOf("") }
    var draftAuthor by remember { mutableStateOf("") }
    var draftPublisher by remember { mutableStateOf("") }
    // Starts at ConnectionSecurity.automatic and is not reset after an add, so the next entry
    // keeps the last mode chosen.
    var draftSecurity by remember { mutableStateOf(ConnectionSecurity.automatic) }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopBar(Localizer.localize("Settings"))

        // Padding is applied before widthIn, so the 640 dp cap bounds the content inside the 24 dp
        // inset.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 640.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            LibrariesSection()

            AccountAndSupportRows()

            // Add a library.
            Text(Localizer.localize("Add a Library"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            OutlinedTextField(draftTitle, { draftTitle = it }, singleLine = true, label = { Text(Localizer.localize("Server URL")) }, modifier = Modifier.width(520.dp))
            // The menu lists every ConnectionSecurity entry; choosing one stores it and then
            // closes the menu through the dismiss callback Choice supplies.
            Choice(Localizer.localize("Connection Security"), Localizer.localize(draftSecurity.displayName)) { dismiss ->
                ConnectionSecurity.entries.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(Localizer.localize(option.displayName)) },
                        onClick = {
                            draftSecurity = option
                            dismiss()
                        }
                    )
                }
            }
            OutlinedTextField(draftAuthor, { draftAuthor = it }, singleLine = true, label = { Text("Username") }, modifier = Modifier.width(520.dp))
            PasswordField(draftPublisher, { draftPublisher = it }, Localizer.localize("Password"), Modifier.width(520.dp))

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    {
                        // The three text drafts are cleared as soon as this call returns, whatever
                        // comes of the add.
                        controller.addLibrary(draftTitle, draftAuthor, draftPublisher, draftSecurity)
                        draftTitle = ""
                        draftAuthor = ""
                        draftPublisher = ""
                    },
                    enabled = draftTitle.isNotBlank()
                ) { Text(Localizer.localize("Add Library")) }
                // The controller's result text shows only while a sync runs with no libraries yet,
                // which is the case during a first add.
                if (controller.isSyncing && controller.libraries.isEmpty()) {
                    Text(controller.result, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The %1$@ placeholder takes the chosen mode's summary, so this hint changes whenever
            // the dropdown selection changes.
            Text(
                Localizer.localize("A calibre-web server, or calibre's own content server. %1$@", Localizer.localize(draftSecurity.summary)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                Localizer.localize("calibre-web and calibre's own content server both work; a calibre server's libraries are each added."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The demo library offer appears when no library exists or when the controller holds
            // any status message.
            if (controller.libraries.isEmpty() || controller.statusMessage != null) {
                DemoLibraryButton()
            }
            DeviceLibrariesSection()

            StorageLibrariesSection(controller)

            LibraryOrderSection()

            InterfaceSection()
            ReadingSettingsSection()
            BookPageSettingsSection()
            LibrarySectionsSettings()
            HomeSettingsSection()

            NotesAndMarkupSettings()

            PlacesInStep()

            // Shown only once a library has been added.
            if (controller.libraries.isNotEmpty()) RecollSettingsSection()

            OtherSettingsSection()

            listeningSection()

            translationSettingsSection()

            readingHelpersSettingsSection()

            AdministratorSection()

            SecuritySection()

            OnlinePDFSection()
            CacheSection()

            // Language.
            LanguageSection()

            // Files.
            Text(Localizer.localize("Files"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
            // Fills %1$@ with the absolute path of AppDirectories.dataDir, so the text shows the
            // real directory on this machine.
            Text(Localizer.localize("The app keeps its books, catalogues and settings in %1$@. Passwords are kept there too, in a file only your account may read.", AppDirectories.dataDir.absolutePath), style = MaterialTheme.typography.bodySmall)

            AboutSection()
        }
    }
}
