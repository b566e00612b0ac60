package com.garrelia.desktop

import com.garrelia.core.home.YearReviewCard
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renders the year-review picture and writes it as a PNG into `directory`, appending ".png" when `fileName` lacks it (case-insensitive). Any failure is shown as the controller's status message.
internal class SavePngLambda(
    private val directory: String,
    private val fileName: String,
    private val controller: LibraryController,
    private val record: YearReviewCard,
    private val books: Map<String, BookRecord>,
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        try {
            // "review" becomes "review.png"; "Review.PNG" is kept as is, so no second extension is
            // added.
            val out = File(directory, if (fileName.endsWith(".png", true)) fileName else "$fileName.png")
            // Rendering runs on the caller's context; only the file write moves to the IO
            // dispatcher.
            val pixels = controller.yearReviewPicture(record, books)
            withContext(Dispatchers.IO) { WritePngBytesLambda(out, pixels).runSuspend(this) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Catches every other Throwable; a null message falls back to the localized text.
            controller.statusMessage = error.message ?: Localizer.localize("Could not save")
        }
    }
}
