package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import androidx.compose.material3.Text as TextLabel

@Composable
fun ReadingGoalsContent() {
    val goalState = rememberGoalDashboardState()
    // Null when there is no snapshot or it holds no card. Either case shows the empty notice.
    val snapshot = goalState.snapshot?.cardOrNull()?.content

    Column(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Heading(UiText.GoalsTitle.str())
        // Loading is checked first, so an existing snapshot stays hidden while loading. Both early
        // returns also skip the refresh chip.
        if (goalState.loading) {
            GoalNotice(UiText.GoalsLoading.str())
            return@Column
        }
        if (snapshot == null) {
            GoalNotice(UiText.GoalsEmpty.str())
            return@Column
        }
        // An error is shown above the data, not instead of it, so the last snapshot still renders
        // below it.
        snapshot.error?.let { GoalNotice(it) }
        GoalRing(snapshot)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // roundToInt rounds to the nearest whole number with ties going up, so 12.5 minutes
            // shows as 13. It throws on NaN.
            Tile(UiText.MetricMinutes.str(), detailContent.format(snapshot.todayMinutes.roundToInt()), Layouts.weighted(1f))
            Tile(UiText.MetricStreak.str(), UiText.GoalsStreakValue.str(snapshot.streakDays), Layouts.weighted(1f))
            Tile(UiText.MetricBooks.str(), detailContent.format(snapshot.booksFinished), Layouts.weighted(1f))
        }
        // Disabled while a refresh runs, so the chip cannot start a second one.
        AssistChip(
            onClick = { goalState.refresh() },
            enabled = !goalState.refreshing,
            label = { LocalizedText(if (goalState.refreshing) UiText.GoalsRefreshing.str() else UiText.GoalsRefresh.str()) },
            leadingIcon = { Icon(Icons.Rounded.Refresh, null, Modifier.size(16.dp)) },
        )
    }
}

// Pager with previous/next buttons on either side; the buttons pick the neighbouring pane.
@Composable
private fun Pane(pager: PagerState, panes: List<Int>, choose: (Int) -> Unit, page: @Composable (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Reading currentPage here recomposes the buttons and re-keys their click lambdas on each
        // page change.
        val currentPage = pager.currentPage
        // The enabled checks keep currentPage ± 1 inside panes. Without them the first or last
        // page would index out of range.
        IconButton(
            onClick = remember(panes, currentPage, choose) { { choose(panes[currentPage - 1]) } },
            enabled = currentPage > 0,
        ) {
            Icon(Icons.Rounded.KeyboardArrowLeft, null)
        }
        // Assumes the pager's page count is at most panes.size.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { index ->
            page(panes[index])
        }
        IconButton(
            onClick = remember(panes, currentPage, choose) { { choose(panes[currentPage + 1]) } },
            enabled = currentPage < panes.size - 1,
        ) {
            Icon(Icons.Rounded.KeyboardArrowRight, null)
        }
    }
}

@Composable
private fun Heading(text: String) {
    TextLabel(
        text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun Tile(value: String, name: String, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextLabel(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        TextLabel(name, style = MaterialTheme.typography.bodySmall)
    }
}
