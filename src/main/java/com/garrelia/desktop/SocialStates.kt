/*
 * Gives the social screens named accessors over Compose `MutableState`, plus two small layout
 * pieces: a square spacer and a radio-choice row. The readers and writers are generic, so their
 * names do not tie them to any type or field. `readEmail` and `readFlag` on the same state return
 * the same value. Every writer, typed or generic, goes through the `set` extension below, so all
 * writes share one assignment path.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garrelia.core.readers.ReadersClub
import com.garrelia.core.readers.ReadersPoll
import androidx.compose.material3.Text

/*
 * The reads and writes of remembered states that the social screens' actions share: each one
 * reads or replaces the state's value, so observers recompose on a change.
 */

internal fun <T> MutableState<T>.get(): T = value

/**
 * Every writer in this file, including the poll-menu toggles and `setInstantState`, ends in this
 * single assignment.
 */
internal fun <T> MutableState<T>.set(newValue: T) {
    value = newValue
}

/**
 * None of these checks which state it is handed. A `readEmail` call on a `Boolean` state simply
 * returns that `Boolean`.
 */
internal fun <T> readEmail(state: MutableState<T>): T = state.value
internal fun <T> readPassword(state: MutableState<T>): T = state.value
internal fun <T> readCode(state: MutableState<T>): T = state.value
internal fun <T> readUsername(state: MutableState<T>): T = state.value
internal fun <T> readNewPassword(state: MutableState<T>): T = state.value
internal fun <T> readClubEmail(state: MutableState<T>): T = state.value
internal fun <T> readClubPassword(state: MutableState<T>): T = state.value
internal fun <T> readSignUpMode(state: MutableState<T>): T = state.value
internal fun <T> readFlag(state: MutableState<T>): T = state.value
internal fun <T> readToggle(state: MutableState<T>): T = state.value
internal fun <T> readClub(state: MutableState<T>): T = state.value

/**
 * The writer names only label the caller's intent. `setPassword` and `writeClub` behave
 * identically for any `T`.
 */
internal fun <T> setPassword(state: MutableState<T>, value: T) = state.set(value)
internal fun <T> setCode(state: MutableState<T>, value: T) = state.set(value)
internal fun <T> setConfirm(state: MutableState<T>, value: T) = state.set(value)
internal fun <T> setNewPassword(state: MutableState<T>, value: T) = state.set(value)
internal fun <T> setConfirmNewPassword(state: MutableState<T>, value: T) = state.set(value)
internal fun <T> writeToggle(state: MutableState<T>, value: T) = state.set(value)
internal fun <T> writeClub(state: MutableState<T>, value: T) = state.set(value)
/**
 * The value is a non-null `String`, so this can fill the nullable state but never clear it back to
 * null.
 */
internal fun setTextValue(state: MutableState<String?>, value: String) = state.set(value)
/**
 * Like `setTextValue`, this only ever stores a club, never null.
 */
internal fun setClubDetail(state: MutableState<ReadersClub?>, club: ReadersClub) = state.set(club)

internal fun MutableState<ReadersPoll?>.getPoll(): ReadersPoll? = value
internal fun MutableState<ReadersPoll?>.setPollState(poll: ReadersPoll) = set(poll)
internal fun MutableState<Set<Int>>.getSelectedIndices(): Set<Int> = value
/**
 * These three are identical reads of a `Boolean` state, differing only in name.
 */
internal fun MutableState<Boolean>.getBusy(): Boolean = value
internal fun MutableState<Boolean>.isSending(): Boolean = value
internal fun MutableState<Boolean>.isOpen(): Boolean = value
/**
 * Repeated opens or closes are harmless: each just stores the same flag again.
 */
internal fun MutableState<Boolean>.openPollMenu() = set(true)
internal fun MutableState<Boolean>.closePollMenu() = set(false)

/** Empty room of [size] in a column or a row. */
@Composable
internal fun Gap(size: Dp) {
    // `size` sets both width and height, so the gap takes the same room across the layout as along
    // it.
    Spacer(Modifier.size(size))
}

/** One choice of a list: a radio mark and its [label]; the whole row takes the click. */
@Composable
internal fun ToggleAtom(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row and the `RadioButton` share `onClick`, so a click on the mark or anywhere on the row
    // runs the same action.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Nothing here flips `selected`; the caller must pass the new value on recomposition.
        RadioButton(selected = selected, onClick = onClick)
        Text(label)
    }
}

internal fun setInstantState(state: MutableState<java.time.Instant>, value: java.time.Instant) = state.set(value)

/** The navigation, under the name the profile's buttons take it by. */
typealias Navigator = NavigationState
