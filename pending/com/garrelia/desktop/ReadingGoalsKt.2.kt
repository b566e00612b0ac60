package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.ReadingRanges
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Row of books finished this year, shown below a heading; nothing is shown when the list is empty.
@Composable
fun FinishedRow() {
    val library = getAppTheme().current
    val services = getAppState().current
    val bookRecords = library.buildBookRows()
    val readingLog = library.currentPage
    val selectedYear = library.selectedYear
    // Recompute the finished list whenever the reading log or the selected year changes.
    LaunchedEffect(readingLog, selectedYear) {
        library.refreshFinishedBooks()
    }
    // The early return comes after LaunchedEffect so the refresh still runs while the list is
    // empty; returning earlier would skip it.
    if (bookRecords.isEmpty()) return
    Text(
        Localizer.localize("Finished This Year"),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 0.dp, bottom = 8.dp),
    )
    LazyRow(
        contentPadding = PaddingValues(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The LazyRow scope is passed in so the items are added to this row.
        addReadingLogItems(bookRecords, library, services, this)
    }
}

@Composable
private fun GoalsDialog(dismiss: () -> Unit) {
    val library = getAppTheme().current
    // Both fields are seeded once from the current goals, so edits made while the dialog is open
    // are not reset on recomposition.
    val goalTextState = remember { mutableStateOf(library.currentPage.dailyGoalMinutes.toString()) }
    val goalInputState = remember { mutableStateOf(library.currentPage.yearlyGoalBooks.toString()) }
    // Inputs outside their allowed range count as invalid (null).
    val goalMinutes = goalTextState.value.trim().toIntOrNull()?.takeIf { it in ReadingRanges.bookChapterRanges }
    // Surrounding spaces are trimmed before parsing, so " 12 " reads as 12.
    val targetBooks = goalInputState.value.trim().toIntOrNull()?.takeIf { it in ReadingRanges.editingInput }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { goalsConfirmButton(library, goalMinutes, targetBooks, dismiss) },
        dismissButton = { goalsCancelButton(dismiss) },
        title = { ReadingGoalsComposables.readingGoalsTitle() },
        text = {
            GoalsDialogBody(
                goalMinutes,
                targetBooks,
                goalTextState,
                goalInputState,
            )
        },
    )
}
