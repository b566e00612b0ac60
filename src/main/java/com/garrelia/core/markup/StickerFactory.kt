package com.garrelia.core.markup

import com.garrelia.core.localization.Localizer
import com.garrelia.core.markup.BadgeLayout.Clipping
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.UUID
import kotlin.jvm.internal.Ref

/** Saves stickers and drops them, or loose image files, onto a page. */
object StickerFactory {

    /** Save `clipping` to the store, using the caller’s naming logic. */
    fun saveSticker(
        editor: PageEditor,
        store: StickerStore,
        name: (Clipping) -> String?,
    ): StickerStore.Sticker? {
        val clipping = BadgeLayout.capture(editor.currentPageState, editor.selection)
        // If the store returns null, no status message is set.
        val sticker = store.addSticker(clipping, name(clipping)) ?: return null
        editor.setStatusMessage(Localizer.localize("Saved as a Sticker"))
        return sticker
    }

    /** Places the sticker's clipping on the page and records the resulting selection. */
    private fun applyPlacement(
        sticker: StickerStore.Sticker,
        drop: InkVector,
        handle: InkVector,
        selection: Ref.ObjectRef<Selection>,
        onto: MarkupPage,
    ): MarkupPage {
        // The clipping is offset so that its handle point lands exactly on `drop`.
        val (page, sel) = BadgeLayout.place(onto, sticker.clipping, drop - handle)
        // The page update can only return a page, so the new selection goes out through the Ref.
        selection.element = sel
        return page
    }

    /** Drops a saved sticker onto the current page at `drop` and selects it. */
    fun insertSticker(editor: PageEditor, sticker: StickerStore.Sticker, drop: InkVector?) {
        // A scratch page, 1000 wide and keeping the clipping's aspect, is used only to find the
        // handle offset.
        val base = MarkupPage.empty("pdf", 0, 1000.0 / sticker.clipping.pageHeight)
        val (page, placed) = BadgeLayout.place(base, sticker.clipping)
        val handle = BadgeLayout.bounds(placed, page).center
        // The page width is taken as 1000 and its height as the current scale, so the default drop
        // is the page centre.
        val at = drop ?: InkVector(1000.0 / 2, editor.currentPageState.pdfCoordinateScale / 2)
        val selection = Ref.ObjectRef<Selection>()
        // This is preset to empty, so the selection is empty if the update never runs the closure.
        selection.element = Selection()
        editor.updateCurrentPage { currentPage ->
            applyPlacement(sticker, at, handle, selection, currentPage)
        }
        editor.setTool(editor.tool.copy(Tool.lasso))
        editor.setSelection(selection.element)
    }

    /** Drops an image file, [ratio] times as tall as it is wide, onto the page as a sticker and selects it. */
    fun insertFileSticker(editor: PageEditor, path: String, drop: InkVector?, ratio: Double = 1.0) {
        val width = 1000.0
        val height = editor.currentPageState.pdfCoordinateScale
        val at = drop ?: InkVector(width / 2, height / 2)
        // The same id is used for the selection below.
        val id = UUID.randomUUID().toString().uppercase()
        // Position and size are fractions of the page; the image spans a tenth of its width.
        val sticker = JsonObject(
            linkedMapOf(
                "id" to JsonPrimitive(id),
                "file" to JsonPrimitive(path),
                "x" to JsonPrimitive(at.x / width - 0.1 / 2.0),
                "y" to JsonPrimitive(at.y / height - 0.1 * ratio * width / height / 2.0),
                "width" to JsonPrimitive(0.1),
                "height" to JsonPrimitive(0.1 * ratio * width / height),
                "z" to JsonPrimitive(editor.nextZ),
            )
        )
        editor.updateCurrentPage { page -> appendSticker(sticker, page) }
        editor.setTool(editor.tool.copy(Tool.lasso))
        editor.setSelection(Selection(images = setOf(id)))
    }

    private fun appendSticker(sticker: JsonObject, page: MarkupPage): MarkupPage {
        return BadgeLayout.rebuild(page, images = page.rawImages + sticker)
    }
}
