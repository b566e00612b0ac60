package com.garrelia.core.client

/** One named field from a scraped `<form>`, kept in document order. */
data class HTMLFormField(
  val name: String,
  val value: String,
  val kind: FieldKind = FieldKind.Text,
) {
  /**
   * The set of kinds is closed, so a `when` over FieldKind can be exhaustive without an else
   * branch.
   */
  sealed interface FieldKind {
    /** Any input type not covered by the other kinds (hidden, text, password, email, …). */
    data object Text : FieldKind
    /** radio/checkbox, with whether it is checked. */
    data class Checkbox(val checked: Boolean) : FieldKind
    /** file input; its value is always empty. */
    data object File : FieldKind
    /** submit, button, image and reset inputs. */
    data object Button : FieldKind
  }
}
