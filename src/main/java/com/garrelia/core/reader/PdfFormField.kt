package com.garrelia.core.reader

import com.garrelia.core.markup.PageRect

/** One interactive PDF form field. */
data class PdfFormField(
    val id: String,
    val name: String,
    val kind: FieldKind,
    val page: Int,
    val rect: PageRect,
    val value: String,
    /** The "on" value of a checkbox or radio field. */
    val onValue: String?,

    val options: List<String>,
    val readOnly: Boolean,
    val maxLength: Int?,
    /** Whether the form must have a value in this field. */
    val required: Boolean = false,
) {
    /**
     * Kind names are lowercase, so name and valueOf use exactly these spellings.
     */
    enum class FieldKind { text, multiline, password, checkbox, radio, choice }
}
