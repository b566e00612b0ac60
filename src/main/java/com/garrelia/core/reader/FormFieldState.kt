package com.garrelia.core.reader

/**
 * Form editing state for one document view: entered values and
 * checkbox/radio toggles, layered over the [PdfFormField] base values.
 * Radio and checkbox values are keyed by field name, so a radio group
 * shares one value; checkboxes toggle between their on-state value and "Off".
 */
class FormFieldState(private val fields: List<PdfFormField>) {
    private val values = HashMap<String, String>()
    private var revision = 0

    fun fieldsOnPage(page: Int): List<PdfFormField> = fields.filter { it.page == page }

    private fun key(field: PdfFormField): String {
        // Radio buttons sharing a name share one slot, which is why selecting one turns the others
        // off.
        return if (field.kind == PdfFormField.FieldKind.radio || field.kind == PdfFormField.FieldKind.checkbox) {
            field.name
        } else {
            field.id
        }
    }

    fun valueOf(field: PdfFormField): String? = values[key(field)] ?: field.value
    fun isEdited(field: PdfFormField): Boolean = values[key(field)]?.let { it != field.value } ?: false
    fun isOn(field: PdfFormField): Boolean = field.onValue != null && valueOf(field) == field.onValue

    fun setValue(field: PdfFormField, value: String) {
        if (field.readOnly) return
        // Setting the base value drops the override, so isEdited goes back to false.
        if (value == field.value) values.remove(key(field)) else values[key(field)] = value
        // Bumped on every accepted call, even when the value does not change.
        revision++
    }

    /** Toggles checkboxes (on ↔ Off) and selects radio buttons (unique per group). */
    fun toggle(field: PdfFormField) {
        // Fields without an on-state value cannot be toggled.
        val on = field.onValue ?: return
        when (field.kind) {
            PdfFormField.FieldKind.checkbox -> setValue(field, if (isOn(field)) "Off" else on)
            // A selected radio button stays selected when toggled again.
            PdfFormField.FieldKind.radio -> setValue(field, on)
            else -> Unit
        }
    }
}
