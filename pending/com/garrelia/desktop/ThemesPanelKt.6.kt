package com.garrelia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.CustomAccessibilityAction
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.PageTurnGate
import com.garrelia.core.reader.PageTurnStyle
import com.garrelia.core.reader.ReadingSettings

@Composable
fun SpreadsLine(
    settings: ReadingSettings,
    singlePagesOnly: Boolean,
    forceSpreads: () -> Unit,
    change: ((ReadingSettings) -> ReadingSettings) -> Unit,
) {
    // Remembered so the same gate survives recompositions.
    val gate = remember { PageTurnGate() }
    val turnOn = PageTurnGate.TurnRules.isRisingEdge(singlePagesOnly, settings.spreadsAtSpine)
    // The "Turn On Anyway" action is offered only while turnOn holds; otherwise the keyboard
    // handler gets no actions.
    val forceActions = if (turnOn) {
        listOf(
            CustomAccessibilityAction(
                label = Localizer.localize("Turn On Anyway"),
                action = remember(forceSpreads, change) { { invokeAndUpdateTrue(forceSpreads, change) } },
            ),
        )
    } else emptyList()
    actionsByKeyboard(actions = forceActions) {
        SpreadsSwitchRow(singlePagesOnly, settings, gate, forceSpreads, change, turnOn, forceActions)
    }
}

@Composable
private fun CurlSpeedLine(
    settings: ReadingSettings,
    change: ((ReadingSettings) -> ReadingSettings) -> Unit,
) {
    // The curl speed only applies to the page curl turn, so the line is hidden for other turn styles.
    if (settings.pageTurn != PageTurnStyle.pageCurl) return
    sliderLine(
        label = Localizer.localize("Curl Speed"),
        value = settings.curlSpeed,
        range = ReadingSettings.curlSpeedRange(),
        step = 0.1,
        valueText = Localizer.localize("%1\$@%", Math.round(settings.curlSpeed * 100)),
        onChange = remember(change) { { value -> applyDoubleUpdate(change, value) } },
    )
}
