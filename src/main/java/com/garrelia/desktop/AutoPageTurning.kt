package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.AutoPageTurner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import androidx.compose.material3.Text

/**
 * Pages that turn by themselves ([AutoPageTurner]): a page every so many seconds, or at a reading
 * speed of 1 to 10 (kept in the preferences). [turn] turns one page on and says whether there was
 * one; at the end of the book turning stops. It stops too when the reader closes, while
 * [covered] (a panel over the pages) and while the book is read aloud.
 */
@Composable
internal fun rememberAutoPageTurner(covered: Boolean, turn: () -> Boolean): AutoTurning {
    val app = LocalAppState.current
    val scope = rememberCoroutineScope()
    val turnNow = rememberUpdatedState(turn)
    val auto = remember {
        AutoTurning(scope, app.preferences.autoScrollSpeed, app.preferences.autoTurnSeconds, { speed, seconds ->
            app.updatePreferences { it.copy(autoScrollSpeed = speed, autoTurnSeconds = seconds) }
        }) { turnNow.value() }
    }
    val turner = auto.turner
    // Read so that a start, a pause or a change shows at once.
    auto.revision
    DisposableEffect(turner) { ReaderCloseDisposeEffect(turner) }
    val coveredFlag = remember { mutableStateOf(false) }
    coveredFlag.value = covered
    LaunchedEffect(covered) { RefreshIfFlaggedLambda(turner, coveredFlag)(this) }
    val reading = app.readAloud.tts.isActive
    LaunchedEffect(reading) { FlushPendingRenderer(app.readAloud.tts, turner).run() }
    // At a reading speed there is no timer of the turner's own: a page goes at its pages a minute.
    val perMinute = turner.speedFactor
    LaunchedEffect(perMinute) {
        if (perMinute <= 0.0) return@LaunchedEffect
        while (true) {
            delay((60_000 / perMinute).toLong())
            if (!turnNow.value()) {
                turner.stop()
                break
            }
        }
    }
    return auto
}

/** An [AutoPageTurner] at the kept reading speed and seconds a page, and the count of its changes, which the views read to show them. */
internal class AutoTurning(scope: CoroutineScope, speed: Int, seconds: Int, keepSpeed: (Int, Int) -> Unit, turn: () -> Boolean) {
    var revision by mutableIntStateOf(0)
        private set
    val turner = AutoPageTurner(scope, speed, seconds, onSettingsChanged = keepSpeed, onStateChanged = { revision++ })
        .apply { continueCondition = turn }
}

/** The top-bar button of automatic page turning: start by time or by speed; slower, faster, pause, stop. */
@Composable
internal fun AutoTurnButton(auto: AutoTurning, ink: Color) {
    var open by remember { mutableStateOf(false) }
    MenuOpenOverBooks(open)
    // Read here, not in the menu, so that the menu shows each change.
    auto.revision
    val turner = auto.turner
    val running = turner.isRunning
    val paused = turner.isPaused
    val bySpeed = turner.isSpeedMode
    val speed = turner.speed
    val seconds = turner.secondsPerPage
    Box {
        CompositionLocalProvider(LocalContentColor provides if (running) MaterialTheme.colorScheme.primary else ink) {
            IconButton(onClick = { open = true }) { ComposeMenuCache.autoScrollIcon() }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            if (!running) {
                DropdownMenuItem(
                    text = { Text(Localizer.localize("A Page Every %1\$@ Seconds", seconds)) },
                    onClick = { turner.start(false); open = false },
                )
                DropdownMenuItem(
                    text = { Text(Localizer.localize("At Reading Speed %1\$@", speed)) },
                    onClick = { turner.start(true); open = false },
                )
            } else {
                Text(
                    if (bySpeed) Localizer.localize("Reading speed %1\$@ of 10", speed)
                    else Localizer.localize("A page every %1\$@ seconds", seconds),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
                DropdownMenuItem(text = { Text(Localizer.localize("Slower")) }, leadingIcon = ComposeMenuCache.slowerIcon, onClick = { turner.adjust(-1) })
                DropdownMenuItem(text = { Text(Localizer.localize("Faster")) }, leadingIcon = ComposeMenuCache.fasterIcon, onClick = { turner.adjust(1) })
                DropdownMenuItem(
                    text = { Text(if (paused) Localizer.localize("Go On") else Localizer.localize("Pause")) },
                    onClick = { turner.togglePause() },
                )
                DropdownMenuItem(
                    text = { Text(if (bySpeed) Localizer.localize("By Time Instead") else Localizer.localize("By Reading Speed Instead")) },
                    onClick = { turner.setSpeedMode(!bySpeed) },
                )
                DropdownMenuItem(
                    text = { Text(Localizer.localize("Stop Auto-Scroll")) },
                    leadingIcon = ComposeMenuCache.stopAutoScrollIcon,
                    onClick = { turner.stop(); open = false },
                )
            }
        }
    }
}
