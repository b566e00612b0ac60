package com.garrelia.desktop

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import com.garrelia.core.readers.AccentInsensitiveMatcher
import com.garrelia.core.readers.SharedPerson
import com.garrelia.core.readers.getShare

/**
 * Any level other than owner or edit, including unknown ones, is shown as Can Look.
 */
private fun permissionLabel(level: String): String = when (level) {
    "owner" -> Localizer.localize("Owner")
    "edit" -> Localizer.localize("Can Edit")
    else -> Localizer.localize("Can Look")
}

@Composable
fun EditTogetherDialog(record: BookRecord, formatName: String, dismiss: () -> Unit) {
    val library = appTheme.current
    val session = library.navigationState
    val controller = library.sharedLinks
    val scope = rememberCoroutineScope()
    controller.pageCount
    val sharedLink = controller.readerHost.findSharedLink(record.key, formatName)
    val people = remember { mutableStateOf<List<SharedPerson>?>(null) }
    val labels = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    val pendingPair = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val transfer = remember { mutableStateOf<TransferJob?>(null) }
    val expanded = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    // Restarts only when the shared document changes. Social data is refreshed even without a
    // link, and a failed share lookup leaves people null.
    LaunchedEffect(sharedLink?.doc) {
        session.refreshSocial()
        val link = sharedLink ?: return@LaunchedEffect
        people.value = runCatching { getShare(session.client, link.doc).second }.getOrNull()
    }
    // Friends who do not hold the document yet and are either selected or match the search.
    val visiblePersons = session.friends?.friends?.filter { person ->
        val sharePeople = people.value
        // While people is null (not loaded or fetch failed), every friend counts as not holding
        // the document.
        val notShared = sharePeople?.firstOrNull { it.person.id == person.id } == null
        // Friends already given a label stay listed even when they no longer match the search
        // text.
        notShared && (person.id in labels.value || AccentInsensitiveMatcher.matches(person.name, searchText.value))
    } ?: emptyList()

    // The club in the pending pair stays listed regardless of the search, so a choice never
    // disappears.
    val visibleClubs = session.clubs.filter { club ->
        val pair = pendingPair.value
        (pair != null && club.id == pair.first) || AccentInsensitiveMatcher.matches(club.name, searchText.value)
    }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { EditTogetherContent(session, sharedLink, scope, controller, record, expanded, labels, pendingPair, people, transfer) },
        dismissButton = { EditTogetherActions(sharedLink, scope, controller, library, dismiss) },
        title = EditTogetherSingletons.editTogetherLambda,
        text = { editTogetherContent(session, sharedLink, record, visiblePersons, visibleClubs, people, controller, scope, library, searchText, labels, pendingPair, transfer) },
    )
}
