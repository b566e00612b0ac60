/*
 * Turns a toolbar format into a change on the page editor. Bold, italic, underline and
 * strikethrough toggle against the style at the current selection. Alignment and indent go
 * straight to applyFormat, and list formats toggle through applyListStyle. It returns false and
 * changes nothing when there is no text session or no selected id.
 */
package com.garrelia.core.markup

/**
 * Applies a toolbar format to the selected layer's editor; false when
 * nothing is being edited.
 */
public fun applyFormatting(editor: PageEditor, format: MarkupFormat): Boolean {
    val shape = editor.textSession ?: return false
    editor.getSelectedId() ?: return false
    val style = shape.currentStyle
    when (format) {
        // Comparing with true means both false and null turn the format on; only true turns it
        // off.
        MarkupFormat.bold -> editor.applyStyle(TextStyleChange.Bold(style.bold != true))
        MarkupFormat.italic -> editor.applyStyle(TextStyleChange.Italic(style.italic != true))
        MarkupFormat.underline -> editor.applyStyle(TextStyleChange.Underline(style.underline != true))
        MarkupFormat.strikethrough ->
            editor.applyStyle(TextStyleChange.Strikethrough(style.strikethrough != true))
        MarkupFormat.alignLeft -> editor.applyFormat(ParagraphChange.Align(TextAlignment.leading))
        MarkupFormat.centre -> editor.applyFormat(ParagraphChange.Align(TextAlignment.center))
        MarkupFormat.alignRight -> editor.applyFormat(ParagraphChange.Align(TextAlignment.trailing))
        MarkupFormat.bullets -> applyListStyle(editor, shape, ListStyle.bullet)
        MarkupFormat.numbers -> applyListStyle(editor, shape, ListStyle.numbered)
        MarkupFormat.checklist -> applyListStyle(editor, shape, ListStyle.checklist)
        MarkupFormat.indent -> editor.applyFormat(ParagraphChange.Indent(1))
        MarkupFormat.outdent -> editor.applyFormat(ParagraphChange.Indent(-1))
    }
    return true
}

// Toggles the list style: choosing the current paragraph's own style turns the list off.
private fun applyListStyle(editor: PageEditor, shape: EditSession, style: ListStyle) {
    // currentParagraph comes from the first line of the selection. If it is bullet, pressing
    // bullets clears the list; if it is numbered, pressing bullets switches it to bullet.
    val on = shape.currentParagraph.list != style
    editor.applyFormat(ParagraphChange.List(if (on) style else null))
}
