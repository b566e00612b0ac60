package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.garrelia.core.reader.FormFieldState
import com.garrelia.core.reader.PdfFormField
import androidx.compose.material3.Text as ReaderText

private fun clearText(state: MutableState<String>) = writeText(state, null)

/** Shows [text] as a label. */
@Composable
private fun showLabel(text: String) {
    ReaderText(text)
}

/** No-op focus callback. */
private fun opponentsEnabled(field: PdfFormField, current: Boolean) {}

/** Converts a widget rect's origin to a pixel offset at the given scale. */
private fun toScaledOffset(rect: com.garrelia.core.markup.PageRect, scale: Float, density: Density) =
    IntOffset((rect.minX * scale).toInt(), (rect.minY * scale).toInt())

private fun getFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setFocused(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun focusEffect(
    field: PdfFormField,
    onFocusChanged: (PdfFormField, Boolean) -> Unit,
    focused: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult =
    scope.onDispose {
        // Reports focus loss when the field leaves composition while focused, so the listener
        // never keeps a field marked as focused after it is gone.
        if (getFocused(focused)) onFocusChanged(field, false)
    }

private fun onFocusChanged(
    field: PdfFormField,
    onFocusChanged: (PdfFormField, Boolean) -> Unit,
    focused: MutableState<Boolean>,
    focusState: FocusState,
) {
    // The callback fires only on a real change, so repeated focus events with the same state send
    // no duplicate notifications.
    if (getFocused(focused) != focusState.isFocused) {
        setFocused(focused, focusState.isFocused)
        onFocusChanged(field, focusState.isFocused)
    }
}

private fun applyContentDescription(
    field: PdfFormField,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = field.name
}

private fun commitText(
    field: PdfFormField,
    formState: FormFieldState,
    commit: () -> Unit,
    text: String,
) {
    // Single-line fields drop every newline; only multiline fields keep them.
    val clipped =
        if (field.kind == PdfFormField.FieldKind.multiline) text
        else text.replace("\n", "")
    // Truncation runs after newline removal: "ab\ncd" with maxLength 3 commits "abc". A null
    // maxLength keeps the whole text.
    val committed = field.maxLength?.let { clipped.take(it) } ?: clipped
    // The value is stored before commit() runs, so commit sees the new text.
    formState.setValue(field, committed)
    commit()
}

@androidx.compose.runtime.Composable
private fun fieldContentBox(
    field: PdfFormField,
    content: @Composable () -> Unit,
) {
    Box(
        contentAlignment =
            if (field.kind == PdfFormField.FieldKind.multiline) Alignment.TopStart
            else Alignment.CenterStart,
        modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp),
    ) {
        content()
    }
}

private fun onSelectionChanged(
    formState: FormFieldState,
    field: PdfFormField,
    commit: () -> Unit,
    shift: Boolean,
) {
    formState.toggle(field)
    commit()
}

private fun applyFieldSemantics(
    field: PdfFormField,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = field.name
}

private fun drawFieldIndicator(
    field: PdfFormField,
    drawScope: DrawScope,
) {
    // n is the shorter side, so the mark fits inside a square even when the box is wide or tall.
    val w = drawScope.size.width
    val h = drawScope.size.height
    val n = minOf(w, h)
    val center = drawScope.center
    if (field.kind == PdfFormField.FieldKind.radio) {
        // Radio fields get a filled dot with radius 0.3n; every other kind gets a check mark.
        drawScope.drawCircle(
            color = Color.Black,
            radius = n * 0.3f,
            center = center,
        )
    } else {
        drawScope.drawPath(
            path =
                Path().apply {
                    moveTo(center.x - n * 0.32f, center.y + n * 0.02f)
                    lineTo(center.x - n * 0.08f, center.y + n * 0.26f)
                    lineTo(center.x + n * 0.34f, center.y - n * 0.26f)
                },
            color = Color.Black,
            style =
                Stroke(
                    width = maxOf(1.5f, n * 0.13f),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
        )
    }
}

private fun getMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun openMenu(state: MutableState<Boolean>) = setMenuOpen(state, true)

private fun applyValueSemantics(
    field: PdfFormField,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.contentDescription = field.name
}

private fun closeMenu(state: MutableState<Boolean>) = setMenuOpen(state, false)

/** One menu item per option of a choice field. */
@Composable
private fun ColumnScope.fieldOptionItems(
    field: PdfFormField,
    formState: FormFieldState,
    commit: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    field.options.forEach { option ->
        DropdownMenuItem(
            text = { ReaderText(option) },
            onClick = { selectOption(formState, field, option, commit, menuOpen) },
        )
    }
}

private fun selectOption(
    formState: FormFieldState,
    field: PdfFormField,
    option: String,
    commit: () -> Unit,
    menuOpen: MutableState<Boolean>,
) {
    // The menu closes before the value is stored and committed.
    setMenuOpen(menuOpen, false)
    formState.setValue(field, option)
    commit()
}
