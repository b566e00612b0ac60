package com.garrelia.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.garrelia.core.reader.FormFieldState
import com.garrelia.core.reader.PdfFormField
import androidx.compose.material3.Text as ReaderText

// Translucent tint behind fields the user has not engaged yet.
private val FieldBackground = Color(0x332F6FEB)

// Lays the fillable form fields of one page over the rendered page, each one placed and
// sized from its page rect scaled by `pxPerPoint`.
// `revision` is not read; a new value only keeps the call from being skipped.
@Composable
fun AcroFormFieldsOver(
    entries: FormFieldState,
    page: Int,
    pxPerPoint: Float,
    revision: Int,
    typing: (PdfFormField, Boolean) -> Unit = { _, _ -> },
    changed: () -> Unit,
) {
    val density = LocalDensity.current
    // Keying by field id keeps each field's remembered focus and menu state attached to that field
    // when the page's field list changes or is reordered.
    for (field in entries.fieldsOnPage(page)) key(field.id) {
        val rect = field.rect
        // The rect is in page points, and scaling by pxPerPoint gives pixels, converted to dp for
        // layout. For example, 100 pt wide at 1.5 gives 150 px.
        val modifier = Modifier
            .offset { fieldTopLeft(rect, pxPerPoint, this) }
            .size(
                with(density) { (rect.width * pxPerPoint).toFloat().toDp() },
                with(density) { (rect.height * pxPerPoint).toFloat().toDp() },
            )
        val modified = entries.isModified(field)
        // Multiline text is fixed at 12 pt. Other kinds use 70% of the rect height, capped at 12
        // pt. For example, a 10 pt tall field at 2 px per point gives 7 × 2 = 14 px, which is then
        // converted to sp.
        val textSize = with(density) {
            (when (field.kind) {
                PdfFormField.FieldKind.multiline ->
                    12.0
                else ->
                    minOf(rect.height * 0.7, 12.0)
            } * pxPerPoint).toFloat().toSp()
        }
        when (field.kind) {
            PdfFormField.FieldKind.text,
            PdfFormField.FieldKind.multiline,
            PdfFormField.FieldKind.password,
            -> {
                val focused = remember { mutableStateOf(false) }
                // This runs once per field id when the field enters composition, so the callback
                // first hears `false`. onDispose reports nothing, so a field removed while focused
                // never gets a closing `false`.
                DisposableEffect(field.id) {
                    typing(field, focused.value)
                    onDispose { }
                }
                // A field counts as engaged once focused or once its value differs from the stored
                // one. Until then, its text is drawn transparent over the tinted background.
                val engaged = focused.value || modified
                val value = entries.getValue(field)
                val singleLine = field.kind != PdfFormField.FieldKind.multiline
                val visual =
                    if (field.kind == PdfFormField.FieldKind.password) PasswordVisualTransformation()
                    else VisualTransformation.None

                // The text stays transparent until the field is focused or modified.
                BasicTextField(
                    value = value, onValueChange = {
                        entries.updateValue(field, it)
                        changed()
                    },
                    modifier = modifier.background(if(engaged) Color.White else FieldBackground,).onFocusChanged{
                        // Local state is set before notifying the callback, so the recomposition
                        // triggered here already shows the engaged colors.
                        focused.value = it.isFocused
                        typing(field, it.isFocused)
                    }.
                    semantics {
                        contentDescription =
                            if (field.readOnly) "${field.name}, read-only" else field.name
                    },
                    readOnly = field.readOnly,
                    textStyle = TextStyle(color = if (engaged) Color.Black else Color.Transparent, fontSize = textSize),
                    singleLine = singleLine,
                    visualTransformation = visual,
                    cursorBrush = SolidColor(Color.Black),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxSize().padding(horizontal = 2.dp),
                            contentAlignment = if (field.kind == PdfFormField.FieldKind.multiline) Alignment.TopStart else Alignment.CenterStart) {
                            inner()
                        }
                    }
                )
            }

            PdfFormField.FieldKind.checkbox, PdfFormField.FieldKind.radio -> {
                val checked = entries.isOnValue(field)
                val role =
                    if (field.kind == PdfFormField.FieldKind.radio) Role.RadioButton else Role.Checkbox
                Box(
                    modifier.background(if (modified) Color.White else FieldBackground)
                        .toggleable(value = checked, enabled = !field.readOnly, role = role) {
                            entries.select(field, it)
                            changed()
                        }.semantics {
                        contentDescription = (if (field.kind == PdfFormField.FieldKind.radio) "radio button" else "checkbox") +
                                (if (field.readOnly) ", read-only" else "")
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    // Only user-set marks are drawn.
                    if (modified && checked) {
                        Canvas(Modifier.fillMaxSize()) {
                            drawFieldIndicator(field.kind == PdfFormField.FieldKind.radio, this)
                        }
                    }
                }
            }
            PdfFormField.FieldKind.choice -> {
                val expanded = remember { mutableStateOf(false) }
                Box(
                    modifier
                        .background(if (modified) Color.White else FieldBackground)
                        .clickable(enabled = !field.readOnly) { expanded.value = true }.semantics(mergeDescendants = true) {
                            contentDescription = field.name
                        },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // As with text fields, the current value is shown only after the user has
                    // changed it.
                    if (modified) {
                        ReaderText(
                            entries.getValue(field),
                            modifier = Modifier.padding(horizontal = 2.dp),
                            color = Color.Black,
                            fontSize = textSize,
                            maxLines = 1
                        )
                    }
                    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                        // Only optional choices offer an entry that resets the selection to an
                        // empty value.
                        if (!field.required) {
                            DropdownMenuItem(text = { Text("(clear)") }, onClick = {
                                entries.selectChoice(field, "")
                                expanded.value = false
                                changed()
                            })
                        }
                        field.options.forEach { option ->
                            DropdownMenuItem(text = { Text(option.label) }, onClick = {
                                entries.selectChoice(field, option.value)
                                expanded.value = false
                                changed()
                            })
                        }
                    }
                }
            }
        }
    }
}
