package com.garrelia.desktop

import com.garrelia.core.markup.PageRect
import com.garrelia.core.reader.LinkResolver
import com.garrelia.core.reader.PdfFormField
import java.io.File
import kotlin.io.use
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import org.apache.pdfbox.pdmodel.interactive.form.PDButton
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField

/**
 * Reads the interactive AcroForm fields (text boxes, checkboxes, radio
 * buttons, choice lists) of a PDF and maps each widget to page coordinates for
 * the reader to overlay.
 *
 * Documents without an AcroForm yield nothing.
 */
object PdfFormReader {
    /** True when the document in [file] has no XFA form; false when it cannot
     *  be opened. */
    fun isSupported(file: File): Boolean = runCatching {
        PdfLoader.openDocument(file).use { !CachedPageSource.hasXfaForm(it) }
    }.getOrDefault(false)

    fun readFormFields(file: File): List<PdfFormField> = runCatching {
        PdfLoader.openDocument(file).use { collectFields(it) }
    }.getOrDefault(emptyList())

    /** Collect the fillable fields of [document]; XFA forms yield nothing. */
    fun collectFields(document: PDDocument): List<PdfFormField> {
        if (CachedPageSource.hasXfaForm(document)) return emptyList()
        val form = document.documentCatalog.getAcroForm(null)
            ?: return emptyList()

        // Index every page-level widget by its COS dictionary, built once so
        // the widget -> page lookup below is a map hit rather than a scan of
        // the page tree per widget.
        val pageIndexByWidget = HashMap<COSDictionary, Int>()
        // A page whose annotations fail to load adds no widgets and does not abort the scan. If
        // one widget is listed on several pages, the last page wins.
        document.pages.forEachIndexed { index, page ->
            runCatching { page.annotations }.getOrDefault(emptyList()).forEach { annotation ->
                if (annotation is PDAnnotationWidget) {
                    pageIndexByWidget[annotation.cosObject] = index
                }
            }
        }

        val result = mutableListOf<PdfFormField>()
        // Fields come out in field-tree order, and each field's widgets in widget order, one entry
        // per visible widget that has a page and a rectangle.
        form.fieldTree.forEach { field ->
            val kind = when (field) {
                is PDCheckBox -> PdfFormField.FieldKind.checkbox
                is PDRadioButton -> PdfFormField.FieldKind.radio
                is PDTextField -> when {
                    field.isPassword -> PdfFormField.FieldKind.password
                    field.isMultiline -> PdfFormField.FieldKind.multiline
                    else -> PdfFormField.FieldKind.text
                }
                is PDChoice -> PdfFormField.FieldKind.choice
                else -> return@forEach // signature, button (push) — nothing to type in
            }
            // A value that cannot be read becomes an empty string. Buttons report their selected
            // state name rather than a display string.
            val value = runCatching {
                if (field is PDButton) field.value else field.valueAsString
            }.getOrNull().orEmpty()
            // Hidden widgets still use up an index, so keys stay tied to widget position. For
            // example, if widget 0 is hidden and widget 1 is shown, the key is "name#1". A null
            // qualified name gives a key starting with "null" but an empty name.
            field.widgets.forEachIndexed { index, widget ->
                if (widget.isHidden || widget.isNoView || widget.isInvisible) return@forEachIndexed
                // A widget missing from every page's annotation list falls back to its own page
                // reference. An index of -1 drops it.
                val pageIndex = pageIndexByWidget[widget.cosObject]
                    ?: widget.page?.let { document.pages.indexOf(it) }?.takeIf { it >= 0 }
                    ?: return@forEachIndexed
                val page = document.getPage(pageIndex)
                // Map the widget rectangle against the page's crop box and rotation.
                val rect = widget.rectangle ?: return@forEachIndexed
                val cropBox = page.cropBox
                val pageRect = LinkResolver.rotateRect(
                    PageRect(
                        rect.lowerLeftX.toDouble(),
                        rect.lowerLeftY.toDouble(),
                        rect.upperRightX.toDouble(),
                        rect.upperRightY.toDouble(),
                    ),
                    PageRect(
                        cropBox.lowerLeftX.toDouble(),
                        cropBox.lowerLeftY.toDouble(),
                        cropBox.upperRightX.toDouble(),
                        cropBox.upperRightY.toDouble(),
                    ),
                    page.rotation,
                )
                result += PdfFormField(
                    id = "${field.fullyQualifiedName}#$index",
                    name = field.fullyQualifiedName ?: "",
                    kind = kind,
                    page = pageIndex,
                    rect = pageRect,
                    value = value,
                    // The first normal appearance state of this widget other
                    // than "Off".
                    onValue = if (field is PDButton) runCatching {
                        // A normal appearance held as a single stream has no sub-dictionary, so
                        // this is null.
                        widget.appearance?.normalAppearance?.subDictionary?.keys
                            ?.map { it.name }
                            ?.firstOrNull { it != "Off" }
                    }.getOrNull() else null,
                    options = if (field is PDChoice) {
                        runCatching { field.optionsDisplayValues }.getOrDefault(emptyList())
                    } else emptyList(),
                    readOnly = field.isReadOnly,
                    maxLength = (field as? PDTextField)?.maxLen?.takeIf { it > 0 },
                    required = field.isRequired,
                )
            }
        }
        return result
    }
}
