package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersPerson
import com.garrelia.core.readers.SharedLink
import com.garrelia.core.readers.SharedPerson
import com.garrelia.core.localization.Localizer.localize as localized
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.Text as AppText

// Body of the Edit Together dialog: who has the book already, and the friends and clubs
// it can go to, with their checkboxes, the search field and the messages around them.

@Composable
private fun editTogetherContent (
    s: ReadersSession, link: SharedLink?, record: BookRecord,
    friends: List<ReadersPerson>, clubs: List<ReadersClub>, people: MutableState<List<SharedPerson>?>,
    controller: SharedLinkController, scope: CoroutineScope, library: LibraryController,
    search: MutableState<String>, access: MutableState<Map<String, String>>,
    pending: MutableState<Pair<Int, String>?>, error: MutableState<String?>,
) {
    Column(Modifier.width(460.dp).height(420.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The signed-out case returns from the Column lambda only, so no sharing section is drawn
        // and no list or error is shown until the session is signed in.
        if (s.isLoggedIn == false) {
            AppText(localized("Sign in to your Calibre Reader account (Friends and Clubs) to edit this together with friends."))
            AccountEverywhere(Modifier.padding(top = 8.dp))
            return@Column
        }

        // A book that is shared already: the people who have it, and what this copy may do.
        if (link != null) {
            AppText(record.title, fontWeight = FontWeight.SemiBold)
            // Until people has loaded it is null and no rows are shown.
            for (p in people.value ?: emptyList()) ListItem(
                headlineContent = { renderPersonHeader(p) }, supportingContent = { renderPageCount(p, controller, link) },
                trailingContent = { link.renderPersonRow(p, scope, s, library, controller, people) })
            AppText(if (link.role == "view") localized("You can look at it; its owner lets you edit.")
                else localized("What you write and draw on its pages goes to the others a moment later; theirs comes while it is open."),
                style = MaterialTheme.typography.bodySmall)
        }

        // Starting or widening the sharing (owner only): friends, and at most one club.
        if (link == null || link.role == "owner") {
            val query = search.value
            // Remembered once, so the field keeps the same callback across recompositions.
            OutlinedTextField(query, remember { { q: String ->
                setSearchText(search, q)
            } }, Modifier.fillMaxWidth(),
                placeholder = { renderSearchLabel(link, s) }, singleLine = true)

            AppText(if (link == null) localized("Friends") else localized("Invite More"), Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.titleSmall)
            // With a blank query, an empty list means either no friends at all or, for a shared
            // book, all of them have it.
            if (friends.none()) AppText(if (query.isNotBlank()) localized("No friend\u2019s name has \u201c%1\$@\u201d in it.", query)
                else if (link == null) localized("No friends yet: ask someone to be friends under Friends and Clubs \u203a Friends.")
                else localized("Every friend has it already."),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            for (f in friends) {
                // A friend is ticked exactly when the access map has an entry for their id; the
                // entry's value is what the button beside them shows.
                val t = access.value[f.id]

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = t != null, onCheckedChange = remember(f) {
                        { ticked: Boolean -> setPersonAccessFlag(f, access, ticked) }
                    })

                    ReaderName(name = f.name, modifier = Modifier.weight(1f))

                    // Keyed on t as well as f, because togglePersonAccess is given the current
                    // value; keyed on f alone, a second tap would toggle from the value captured
                    // at the first one.
                    if (t != null) TextButton(onClick = remember(f, t) {
                        { togglePersonAccess(f, t, access) }
                    }
                    ) { personAccessLabel(t) }
                }
            }

            if (link == null && s.clubs.isNotEmpty()) {
                AppText(localized("A Club"), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
                // Clubs exist in the session here, so an empty filtered list can only come from
                // the search text.
                if (clubs.none()) AppText(localized("No club\u2019s name has \u201c%1\$@\u201d in it.", query), color = MaterialTheme.colorScheme.onSurfaceVariant)
                for (c in clubs) {
                    // Pending holds a single club id, so at most one club row can show as ticked
                    // at any time.
                    val t = pending.value?.takeIf { p -> p.first == c.id }

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = t != null, onCheckedChange = remember(c) {
                            { ticked: Boolean -> setClubAccessView(c, pending, ticked) }
                        })

                        AppText(c.name, Modifier.weight(1f))

                        // Keyed on c only: toggleClubAccess is handed the pending state itself
                        // rather than a captured value.
                        if (t != null) TextButton(onClick = remember(c) {
                            { toggleClubAccess(c, pending) }
                        }
                        ) { clubAccessLabel(pending) }
                    }
                }

                AppText(localized("One club at most: each of its members has it."), style = MaterialTheme.typography.bodySmall)
            }

            AppText(localized("They need a PDF with the same pages (any copy of it)."), style = MaterialTheme.typography.bodySmall)

            error.value?.let { err -> AppText(err, color = MaterialTheme.colorScheme.error) }
        }
    }
}
