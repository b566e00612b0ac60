/*
 * Builds a small two-page PDF form with PDFBox and checks what PdfFormReader.readFormFields
 * reports for it. The form helper writes a required text field with a maximum length on the first
 * page, and a checkbox with Yes and Off appearance states on the second. The first test matches
 * each read field by name and checks its kind, zero-based page, id, rules and rectangle. The
 * second test shows that a file that is not a PDF gives an empty list rather than an error.
 */
package com.garrelia.desktop

import com.garrelia.core.reader.PdfFormField
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField

/** The fillable fields of a PDF form, placed on their pages. */
class PdfFormFieldsTest {
    /**
     * Each test instance gets its own temporary folder, and cleanUp removes it after every test.
     */
    private val dir = createTempDirectory("form").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Writes the form to form.pdf in the temporary folder and returns the file, after the document
     * is saved and closed.
     */
    private fun form(): File {
        val file = File(dir, "form.pdf")
        PDDocument().use { doc ->
            val first = PDPage(PDRectangle.A4)
            val second = PDPage(PDRectangle.A4)
            doc.addPage(first)
            doc.addPage(second)
            val acro = PDAcroForm(doc)
            doc.documentCatalog.acroForm = acro
            // Helvetica is registered under the Helv name so that the default appearance string
            // below refers to a font that exists in the form's resources.
            acro.defaultResources = PDResources().apply { put(COSName.HELV, PDType1Font(Standard14Fonts.FontName.HELVETICA)) }
            acro.defaultAppearance = "/Helv 10 Tf 0 g"

            // The field is required and limited to 20 characters, so the reader's required and
            // maxLength values have something to report.
            val name = PDTextField(acro).apply { partialName = "name"; isRequired = true; maxLen = 20 }
            // PDRectangle takes x, y, width and height, so this box spans x from 50 to 250.
            val box = PDAnnotationWidget().apply { rectangle = PDRectangle(50f, 700f, 200f, 20f); page = first; isPrinted = true }
            // The widget is linked to the field and also added to the first page's annotations, so
            // the saved file places the field on page 0.
            name.widgets = listOf(box)
            first.annotations.add(box)

            val agree = PDCheckBox(acro).apply { partialName = "agree" }
            // A new checkbox with no kids uses its own dictionary as its only widget, so first()
            // is that widget; it is placed on the second page.
            val tick = agree.widgets.first().apply { rectangle = PDRectangle(50f, 600f, 12f, 12f); page = second; isPrinted = true }
            // The normal appearance has two states, Yes and Off. A PDF checkbox's on value is its
            // state name other than Off, so the test expects Yes.
            tick.appearance = org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary().apply {
                normalAppearance = org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry(
                    org.apache.pdfbox.cos.COSDictionary().apply {
                        setItem(COSName.getPDFName("Yes"), org.apache.pdfbox.pdmodel.common.PDStream(doc).cosObject)
                        setItem(COSName.Off, org.apache.pdfbox.pdmodel.common.PDStream(doc).cosObject)
                    },
                )
            }
            second.annotations.add(tick)
            // Both fields are added to the form's field list, which is where a reader looks for
            // them.
            acro.fields.addAll(listOf(name, agree))
            doc.save(file)
        }
        return file
    }

    @Test
    fun `each field is read with its kind, page, place and rules`() {
        // The fields are keyed by name, so the checks below do not depend on the order the reader
        // returns them in.
        val fields = PdfFormReader.readFormFields(form()).associateBy { it.name }
        val name = fields.getValue("name")
        assertEquals(PdfFormField.FieldKind.text, name.kind)
        assertEquals(0, name.page)
        // The expected id is the field name followed by #0.
        assertEquals("name#0", name.id)
        assertTrue(name.required)
        assertEquals(20, name.maxLength)
        // The widget's rectangle, in page points.
        assertEquals(50.0, name.rect.minX, 0.01)
        // maxX is 250, which is x 50 plus width 200 from the widget rectangle.
        assertEquals(250.0, name.rect.maxX, 0.01)

        val agree = fields.getValue("agree")
        assertEquals(PdfFormField.FieldKind.checkbox, agree.kind)
        // The checkbox widget was placed on the second page, which is index 1.
        assertEquals(1, agree.page)
        assertEquals("Yes", agree.onValue)
        // The checkbox was never marked required, so it reports false.
        assertTrue(!agree.required)
    }

    @Test
    fun `a file that is not a PDF has no fields`() {
        // A text file with a .pdf name shows that a parse failure gives an empty list, not an
        // exception.
        val junk = File(dir, "junk.pdf").apply { writeText("not a pdf") }
        assertEquals(emptyList(), PdfFormReader.readFormFields(junk))
    }
}
