package com.garrelia.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.ParallelLayout
import androidx.compose.material3.Text as ReaderText

/**
 * The default factory supplies a host only where no value has been provided higher in the tree.
 */
val LocalParallelState = compositionLocalOf {
    defaultParallelHost()
}

@Composable
private fun PaneContent(pane: BookPane) {
    BookPaneView(pane)
}

private fun clearPairSelection(session: ParallelSession) {
    session.selectPair(null)
}

@Composable
private fun PairDismissButton(session: ParallelSession) {
    // Dismissing clears the selected pair by passing null to selectPair.
    TextButton(onClick = { dismissPairSelection(session) }) {
        ReaderText(Localizer.localize("OK"))
    }
}

private fun dismissPairSelection(session: ParallelSession) {
    session.selectPair(null)
}

@Composable
private fun PairMessageText(message: String) {
    ReaderText(message)
}

private fun deactivateParallel(session: ParallelSession) {
    session.setActive(false)
}

private fun resetParallel(session: ParallelSession) {
    session.reset()
}

private fun reloadParallel(session: ParallelSession) {
    session.controller.reload()
}

private fun readFlag(state: MutableState<Boolean>): Boolean =
    state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCounter2(state: MutableIntState): Int =
    state.intValue

private fun writeCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readState(state: State<Boolean>): Boolean =
    state.value

// Accessibility semantics for the split divider: exposes the ratio and lets assistive tools change it.
private fun SemanticsPropertyReceiver.dividerSemantics(reader: ParallelLayout, state: MutableIntState) {
    // Changes from assistive tools go through setRatio, so they obey the same 0.05..0.95 clamp as
    // nudgeRatio.
    DividerSemantics.describeRatio(this, reader.ratio, { setRatio(reader, it) }, { incrementCounter(state) })
}

// Keeps the split ratio between 5% and 95%.
private fun setRatio(reader: ParallelLayout, value: Double) {
    // For example, 1.2 becomes 0.95 and 0.0 becomes 0.05.
    reader.ratio = value.coerceIn(0.05, 0.95)
}

private fun incrementCounter(state: MutableIntState) {
    writeCounter(state, readCounter2(state) + 1)
}

// Moves the split ratio by 5% per step, clamped to 5%..95%, and bumps the revision counter.
private fun nudgeRatio(reader: ParallelLayout, state: MutableIntState, steps: Int) {
    // Each step shifts the ratio by 0.05. For example, 0.5 with steps = -2 gives 0.4, and 0.93
    // with steps = 1 gives 0.98, which is clamped to 0.95.
    reader.ratio = (reader.ratio + steps * 0.05).coerceIn(0.05, 0.95)
    // The counter advances even when the clamp leaves the ratio unchanged, so every nudge is
    // recorded.
    writeCounter(state, readCounter2(state) + 1)
}

private fun incrementCounterAction(state: MutableIntState) {
    writeCounter(state, readCounter2(state) + 1)
}

@Composable
private fun ParallelHandleButton(reader: ParallelLayout, onChanged: () -> Unit, session: ParallelSession) {
    IconButton(
        onClick = { toggleLinkScrolling(reader, onChanged) },
        modifier = Modifier.size(32.dp)
    ) { LinkScrollIcon(reader) }
    // This shares onChanged with the link toggle, so closing this menu also notifies the caller.
    PairMenuButton(
        state = session,
        onLoadDifferent = null,
        icon = Icons.Outlined.MoreHoriz,
        tint = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.size(32.dp),
        onDismissRequest = onChanged
    )
}

private fun toggleLinkScrolling(reader: ParallelLayout, onChanged: () -> Unit) {
    reader.syncEnabled = !reader.syncEnabled
    // This runs after the flip, so the callback sees the new syncEnabled value.
    onChanged()
}

@Composable
private fun LinkScrollIcon(reader: ParallelLayout) {
    // The icon and tint show the current state, while the description names the action a tap
    // performs.
    Icon(
        imageVector = if (reader.syncEnabled) Icons.Outlined.Link else Icons.Outlined.LinkOff,
        contentDescription = if (reader.syncEnabled) Localizer.localize("Unlink Scrolling") else Localizer.localize("Link Scrolling"),
        modifier = Modifier.size(20.dp),
        tint = if (reader.syncEnabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private fun noOp() = Unit

private fun readFlagState(state: MutableState<Boolean>): Boolean =
    state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Sets the flag before running the action.
private fun runAndSetFlag(function: () -> Unit, state: MutableState<Boolean>) {
    // Because the flag is set first, it stays true if the action throws.
    setFlag(state, true)
    function()
}

@Composable
private fun TwoBooksIcon(vector: ImageVector, tint: Color) {
    Icon(imageVector = vector, contentDescription = Localizer.localize("Two Books"), tint = tint)
}

private fun clearFlag(state: MutableState<Boolean>) {
    setFlag(state, false)
}
