/*
 * Adds keyboard access to desktop Compose UI. Digit keys are passed to a callback, and a menu key
 * opens a dropdown of either custom accessibility actions or context menu items. Invisible boxes
 * that carry only semantics are also placed at fractional positions for screen readers.
 * ActionsByKeyboard and KeyedContextMenuArea each keep their open or closed state in Compose
 * state. A preview key handler sets that state, and dismissing the menu or clicking an item clears
 * it. KeyedContextMenuArea keeps the item list captured at the keypress, so the dropdown shows
 * that list until it closes. MarkupElementsOver depends on child order matching the order of
 * elements.
 */
package com.garrelia.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import com.garrelia.core.markup.ElementExtractor
import kotlin.math.roundToInt
import androidx.compose.material3.Text

/**
 * Делает элемент фокусируемым и передаёт в [onDigit] число, которое
 * [AccessibilitySemantics.toDigitKeyStep] распознал в нажатой клавише.
 */
internal fun Modifier.focusableWithDigitKeys(
    onDigit: (Int) -> Unit,
): Modifier = this
    .onKeyEvent { event ->
        val digit = AccessibilityHelper.toKeyStep(event)
        // A recognised digit consumes the event by returning true; null returns false so other key
        // handlers still receive it.
        if (digit != null) {
            onDigit(digit)
            true
        } else {
            false
        }
    }
    .focusable()

/**
 * Оборачивает content в Box; по клавише меню (см. [AccessibilitySemantics.isMenuKeyEvent])
 * открывает [DropdownMenu] с пунктами из [actions]. Выбор пункта закрывает меню
 * и выполняет действие.
 */
@Composable
internal fun ActionsByKeyboard(
    actions: List<CustomAccessibilityAction>,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Box(
        modifier = modifier.onPreviewKeyEvent { event ->
            if (actions.isNotEmpty() && AccessibilityHelper.isMenuKeyEvent(event)) {
                menuOpen = true
                true
            } else {
                false
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        DropdownMenu(
            expanded = menuOpen && actions.isNotEmpty(),
            onDismissRequest = { menuOpen = false },
        ) {
            for (action in actions) {
                DropdownMenuItem(
                    text = { Text(action.label) },
                    onClick = {
                        menuOpen = false
                        action.action()
                    },
                )
            }
        }
    }
}

/**
 * Размещает markup-элементы: их положение и размер заданы долями от размеров
 * области (при неограниченной стороне берётся её минимум). Каждый элемент —
 * пустой Box, несущий только семантику.
 */
@Composable
fun MarkupElementsOver(
    elements: List<ElementExtractor.Element>,
    modifier: Modifier = Modifier,
) {
    // No Layout is emitted for an empty list, so the area takes no space.
    if (elements.isEmpty()) return
    // The policy captures elements and is rebuilt only when the list changes by equality.
    val measurePolicy = remember(elements) {
        MeasurePolicy { measurables, constraints ->
            val w = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
            val h = if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.minHeight
            // Index i matches elements[i] because the content below emits exactly one Box per
            // element, in the same order.
            val placeables = measurables.mapIndexed { i, measurable ->
                val el = elements[i]
                // For example, width 0.25 with w = 800 gives a fixed 200 px, while 0.0001 gives
                // 0.08, which rounds to 0 and is raised to 1.
                measurable.measure(
                    constraints = Constraints.fixed(
                        width = maxOf(1, (el.width * w).roundToInt()),
                        height = maxOf(1, (el.height * h).roundToInt()),
                    ),
                )
            }
            // The reported size is the whole area, whatever the element bounds are.
            layout(w, h) {
                placeables.forEachIndexed { i, p ->
                    val el = elements[i]
                    // For example, x = 0.5 with w = 800 places the element at 400; positions are
                    // not clamped, so fractions above 1 land outside the area.
                    p.place(
                        x = (el.x * w).roundToInt(),
                        y = (el.y * h).roundToInt(),
                    )
                }
            }
        }
    }
    Layout(
        content = {
            for (el in elements) {
                Box(
                    modifier = Modifier.semantics {
                        AccessibilitySemantics.setDescriptions(this, el.label, el.value)
                    },
                )
            }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

/**
 * Обёртка над [ContextMenuArea]: кроме правого клика, открывает [DropdownMenu]
 * с теми же пунктами по клавише меню (см. [AccessibilitySemantics.isMenuKeyEvent]).
 */
@Composable
internal fun KeyedContextMenuArea(
    items: () -> List<ContextMenuItem>,
    content: @Composable () -> Unit,
) {
    // Пункты меню, открытого с клавиатуры; null — меню закрыто.
    val clearKeyboardTrigger = remember { mutableStateOf<List<ContextMenuItem>?>(null) }
    // Текущее представление меню оборачивается, если оно ещё не обёрнуто.
    val base = LocalContextMenuRepresentation.current
    // Keying on base means a nested KeyedContextMenuArea sees an already wrapped representation
    // and reuses it instead of wrapping it again.
    val outerRepr = remember(base) {
        base as? TickingContextMenuRepresentation ?: TickingContextMenuRepresentation(base)
    }
    CompositionLocalProvider(LocalContextMenuRepresentation provides outerRepr) {
        // Right-click goes through ContextMenuArea with the same items lambda that the keyboard
        // path uses.
        ContextMenuArea(items = items) {
            Box(
                modifier = Modifier.onPreviewKeyEvent(
                    remember(items) { ContextMenuKeyHandler(items, clearKeyboardTrigger) },
                ),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = true,
            ) {
                content()
                DropdownMenu(
                    expanded = clearKeyboardTrigger.value != null,
                    onDismissRequest = { clearKeyboardTrigger.value = null },
                ) {
                    val its = clearKeyboardTrigger.value ?: emptyList()
                    // hasRadio is computed over the whole list and passed unchanged to every row.
                    val hasRadio = its.any { it is CheckableContextMenuItem }
                    for (item in clearKeyboardTrigger.value ?: emptyList()) {
                        ContextMenuRow(item, hasRadio) {
                            // The state is cleared before onClick, so the menu is already closed
                            // when the item's action runs.
                            clearKeyboardTrigger.value = null
                            item.onClick()
                        }
                    }
                }
            }
        }
    }
}

/** По клавише меню сохраняет текущие непустые пункты в [state], открывая меню. */
internal class ContextMenuKeyHandler(
    private val items: () -> List<ContextMenuItem>,
    private val state: androidx.compose.runtime.MutableState<List<ContextMenuItem>?>,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    /**
     * Returns false for other keys and for an empty list, so the event keeps propagating.
     */
    override operator fun invoke(e: androidx.compose.ui.input.key.KeyEvent): Boolean {
        if (!AccessibilityHelper.isMenuKeyEvent(e)) return false
        // items() is called at the moment of the keypress.
        val current = items()
        if (current.isEmpty()) return false
        state.value = current
        return true
    }
}
