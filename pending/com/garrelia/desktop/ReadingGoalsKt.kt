package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garrelia.core.home.HeatmapHelper
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import androidx.compose.material3.Text as TextLabel

private val accentRgb = HeatmapHelper.Rgb(0.0f, 0.47843137f, 1.0f)

@Composable
fun GoalsPanel() {
    // The cast throws ClassCastException if the provided value is not an AppState; the same holds
    // for NavigationState below.
    val appState = getAppTheme().current as AppState
    val navigation = getAppState().current as NavigationState
    val log = appState.readingLog
    // This date is read again on each recomposition, and every per-day value below uses this same
    // date. It follows the system default time zone.
    val today = LocalDate.now()
    val books = appState.buildBookRows()
    val pickerOpen = remember { mutableStateOf(false) }
    // Card look shared by the two goal columns.
    val cardModifier = Modifier
        .clip(RoundedCornerShape(18.dp))
        .background(MaterialTheme.colorScheme.surfaceVariant)
        .padding(16.dp)

    // The column fills the available width, but never more than 720dp.
    Column(
        modifier = Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth()
            .padding(start = 24.dp, top = 20.dp, end = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextLabel(Localizer.localize("Reading Goals"), modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            TextButton(
                onClick = { applyDefaultSelection(navigation) },
                modifier = Modifier.semantics { describeStatistics(this) }
            ) { TextLabel(Localizer.localize("Statistics")) }
            TextButton(
                onClick = { openGoalsDialog(pickerOpen) },
                modifier = Modifier.semantics { goalsAdjustSemantics(this) }
            ) { TextLabel(Localizer.localize("Adjust")) }
        }
        Spacer(Modifier.height(8.dp))
        // One color is shared by the ring track, the unmet-day dots and the bar track, so all
        // unfilled parts look alike.
        val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)
        // IntrinsicSize.Min lets both cards, which use fillMaxHeight, grow to the height of the
        // taller card instead of each sizing to its own content.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().then(cardModifier),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // clearAndSetSemantics replaces the ring's inner labels, so assistive tech hears
                // one description instead of the number and the "of … min" text separately.
                Box(
                    modifier = Modifier.size(110.dp).clearAndSetSemantics { todayReadingSemantics(log, today, this) },
                    contentAlignment = Alignment.Center,
                ) {
                    val primary = MaterialTheme.colorScheme.primary
                    val todayFraction = log.getGoalProgress(today).toFloat()
                    Canvas(modifier = Modifier.fillMaxSize()) { drawProgressRing(trackColor, todayFraction, primary, this) }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        TextLabel(log.getMinutesOn(today).toString(), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                        TextLabel(Localizer.localize("of %1\$@ min", log.dailyGoalMinutes), style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(8.dp))
                TextLabel(Localizer.localize("Today"), fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // Week strip starting on Sunday; a filled dot marks a day whose goal was met.
                val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
                Row(
                    modifier = Modifier.clearAndSetSemantics { weekStripSemantics(this) },
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (offset in 0..6) {
                        val day = weekStart.plusDays(offset.toLong())
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(
                                modifier = Modifier.size(12.dp).clip(CircleShape)
                                    .background(if (log.isGoalMet(day)) MaterialTheme.colorScheme.primary else trackColor)
                            )
                            // NARROW names can repeat within a week, for example "T" for Tuesday
                            // and Thursday in English. The row's cleared semantics keep these
                            // letters from being read one by one.
                            TextLabel(day.dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW, AppLocale.locale()), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                val streak = log.getCurrentStreak(today)
                // When the streak is zero, this shows the daily target instead of a "0-day streak"
                // label.
                TextLabel(if (streak > 0) Localizer.localize("%1\$@-day streak", streak) else Localizer.localize("Read %1\$@ minutes a day", log.dailyGoalMinutes), style = MaterialTheme.typography.bodySmall)
            }
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().then(cardModifier),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TextLabel(books.size.toString(), fontSize = 52.sp, fontWeight = FontWeight.Bold)
                TextLabel(Localizer.localize("of %1\$@ books this year", log.yearlyGoalBooks), fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { progressFraction(books, log) },
                    modifier = Modifier.fillMaxWidth(0.8f),
                    trackColor = trackColor,
                    drawStopIndicator = { noStopIndicator(this) },
                )
                Spacer(Modifier.height(8.dp))
                TextLabel(
                    Localizer.localize("When you finish a book, right-click its cover under Continue Reading and choose “Mark as Finished”."),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // The dialog is placed outside the column, so it is not laid out inside the panel's width
    // limit or padding.
    if (readFlag(pickerOpen)) {
        goalsDialog { closeGoalsDialog(pickerOpen) }
    }
}
