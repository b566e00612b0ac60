package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.SharedLink
import com.garrelia.core.readers.SharedPerson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.Text as TextLabel

// Cells of the EditTogether dialog for one person on a shared link: the name, the page
// the person is reading, and the access label with its menu of edit and view actions.
@Composable
private fun PersonNameCell(person: SharedPerson) {
    PersonName(person.person.name)
}

@Composable
private fun PersonPageCell(person: SharedPerson, linkController: SharedLinkController, link: SharedLink) {
    val location = person.location
    if (location != null) {
        // Page indices are zero-based; missing ones show as the first page.
        val page = linkController.pageIndex.pageOf(link.doc, location)
        // A zero-based index of 2 shows as "Page 3".
        TextLabel(Localizer.localize("Page %1\$@", (page ?: 0) + 1))
    }
}

@Composable
private fun PersonRow(
    link: SharedLink, person: SharedPerson, scope: CoroutineScope, session: ReadersSession,
    library: LibraryController, linkController: SharedLinkController, busy: MutableState<Boolean>
) {
    // The owner can change the access of anyone else on a link that has not ended.
    if (link.role == "owner" && person.role != "owner" && !link.ended) {
        Box(contentAlignment = Alignment.TopStart) {
            var menuOpen by remember { mutableStateOf(false) }
            TextButton(onClick = { menuOpen = true }) { TextLabel(permissionLabel(person.role)) }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Only edit and view are offered, so the owner role can never be handed to someone
                // through this menu.
                for (perm in listOf("edit", "view")) {
                    // Each cached click handler is rebuilt only when one of these keys changes;
                    // the same list of keys decides when the person and permission it sends are
                    // refreshed.
                    val onPerm = remember(scope, session, link, person, perm, library) {
                        {
                            menuOpen = false
                            scope.launch {
                                // The busy flag is set for the whole call and cleared in finally,
                                // so a failed permission change still clears it, but then the list
                                // is not refreshed.
                                busy.value = true
                                try {
                                    session.editTogether.setPermission(link.doc, person.person, perm)
                                    // Reloading after the change lets the library show the link's
                                    // people as they now stand rather than a local guess.
                                    val refreshed = session.editTogether.fetch(link.doc)
                                    library.updateEditTogether(refreshed)
                                } catch (_: Throwable) {
                                } finally {
                                    busy.value = false
                                }
                            }
                        }
                    }
                    DropdownMenuItem(
                        text = { TextLabel(permissionLabel(perm)) },
                        onClick = onPerm
                    )
                }
                HorizontalDivider()
                val onRemoveLambda = remember(scope, linkController, link, person, library) {
                    {
                        menuOpen = false
                        scope.launch {
                            busy.value = true
                            try {
                                linkController.removePerson(link, person)
                                // Removal reloads through linkController.load, not
                                // editTogether.fetch, before passing the result to the library.
                                val refreshed = linkController.load()
                                library.updateEditTogether(refreshed)
                            } catch (_: Throwable) {
                            } finally {
                                busy.value = false
                            }
                        }
                    }
                }
                DropdownMenuItem(
                    text = { TextLabel("Remove") },
                    onClick = onRemoveLambda
                )
            }
        }
    } else {
        // Read-only label for non-owners, the owner's own row, and any link that has ended.
        TextLabel(permissionLabel(person.role))
    }
}
