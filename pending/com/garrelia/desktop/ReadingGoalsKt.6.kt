package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersRules
import androidx.compose.material3.Text as TextLabel

/**
 * Only displays the goals. The caller owns both text states and must re-parse them into
 * minutesGoal and booksGoal; a null goal is what flags its field as an error.
 */
@Composable
private fun GoalsDialogBody(
    minutesGoal: Int?,
    booksGoal: Int?,
    minutesText: MutableState<String>,
    booksText: MutableState<String>,
) {
    // The fixed 360dp width and vertical scroll keep a long list of rule rows reachable instead of
    // clipped.
    Column(
        modifier = Modifier.width(360.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A field is flagged as an error while its text does not parse to a goal.
        OutlinedTextField(
            value = minutesText.value,
            onValueChange = { next -> minutesText.value = next },
            modifier = Modifier.fillMaxWidth(),
            label = { TextLabel(text = ButtonLabels.instance.getMinutesADayLabel()) },
            isError = minutesGoal == null,
            singleLine = true,
        )
        TextLabel(
            text = Localizer.localize("Time counts while a book is open in the reader."),
            style = MaterialTheme.typography.bodySmall,
        )
        OutlinedTextField(
            value = booksText.value,
            onValueChange = { next -> booksText.value = next },
            modifier = Modifier.fillMaxWidth(),
            label = { TextLabel(text = ButtonLabels.instance.getBooksAYearLabel()) },
            isError = booksGoal == null,
            singleLine = true,
        )
        TextLabel(
            text = Localizer.localize("A book counts when you mark it as finished, under Continue Reading."),
            style = MaterialTheme.typography.bodySmall,
        )

        // The current rules for earning active days, one title and description per source.
        val rules = ReadersRules.current
        TextLabel(
            text = Localizer.localize("Active Days Earned Each Day"),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 8.dp),
        )
        // Each title and blurb pair gets its own inner Column, so the pair sits tight while the
        // outer 10dp spacing separates one source from the next.
        buildSourceRows(rules).forEach { (title, blurb) ->
            Column {
                TextLabel(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextLabel(
                    text = blurb,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The footnote uses the same rules value as the rows above, so the two always match.
        TextLabel(
            text = buildFootnote(rules),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun RowScope.AllYearsItem(isAllYears: Boolean) {
    TextLabel(
        text = Localizer.localize("All Years"),
        fontWeight = if (isAllYears) FontWeight.Bold else FontWeight.Normal,
    )
}

@Composable
private fun RowScope.YearChipItem(
    year: Int,
    selectedYear: MutableIntState,
) {
    // Reading intValue here means this chip recomposes when the selected year changes, so only the
    // chip matching the selection is bold.
    TextLabel(
        text = year.toString(),
        fontWeight = if (year == selectedYear.intValue) FontWeight.Bold else FontWeight.Normal,
    )
}
