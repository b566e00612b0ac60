/*
 * Shows a reading year's summary card in a dialog and can save the same card as an image file.
 * YearInReviewDialog builds a YearReviewCard from the review and lays it out with
 * YearReviewCardView. Its Save button asks for a target file, then yearReviewPicture draws
 * YearReviewCardView again in an off-screen scene and the encoded bytes are written on the IO
 * dispatcher. The off-screen scene must supply the same composition locals the dialog has, because
 * the card view reads LocalAppState itself.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.home.ReadingLog
import com.garrelia.core.home.YearReviewCard
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookRecord
import java.awt.FileDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import androidx.compose.material3.Text

@Composable
fun YearInReviewDialog(
    review: ReadingLog.YearReview,
    books: Map<String, BookRecord>,
    dismiss: () -> Unit,
) {
    val controller = LocalAppState.current
    val scope = rememberCoroutineScope()
    // A title comes from the live library first and falls back to the title kept for a finished
    // book, so a book removed since then keeps its name on the card; if neither has it, the
    // resolver returns null.
    val card = YearReviewCard.fromReadingStats(review) { bookId -> books[bookId]?.title ?: controller.preferences.finishedKeepsakes[bookId]?.title }
    // Done closes the dialog, while Save sits in the dismiss slot and leaves the dialog open while
    // the file is written.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = dismiss,
                content = YearInReviewLambdas.doneContent,
            )
        },
        dismissButton = {
            TextButton(
                onClick = { saveReviewFile(scope, card, controller, books) },
                content = YearInReviewLambdas.saveContent,
            )
        },
        title = { Text(card.name) },
        text = {
            Column(
                modifier = Modifier
                    .width(422.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { YearReviewCardView(card, books) }
        },
    )
}

/**
 * The dialog shows this view, and yearReviewPicture also renders it for export, so it may only
 * read composition locals that both of them provide.
 */
@Composable
fun YearReviewCardView(card: YearReviewCard, books: Map<String, BookRecord>) {
    val accent = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        accent.copy(alpha = 0.16f),
                        accent.copy(alpha = 0.04f),
                    )
                )
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(card.title, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The large time figure and its label share a baseline rather than a top edge, so text
            // of different sizes lines up on one line.
            Text(
                card.time,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.alignByBaseline(),
            )
            Text(card.readLabel, color = muted, fontSize = 20.sp, modifier = Modifier.alignByBaseline())
        }
        Text(card.days, color = muted)
        card.finishedHeading?.let { heading ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(heading, fontWeight = FontWeight.SemiBold)
                // A book that has left the library is shown by the title and authors kept when it
                // was finished; one without them is dropped rather than shown as a blank.
                val keepsakes = LocalAppState.current.preferences.finishedKeepsakes
                // Finished books are laid out five to a row; a key found neither in the library
                // nor in the keepsakes is skipped, so a row can hold fewer covers than
                // card.finished suggests.
                card.finished.mapNotNull { key -> books[key] ?: keepsakes[key]?.let { BookRecord(id = key, title = it.title, authors = it.authors) } }.chunked(5).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { book ->
                            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                Cover(book, Modifier.fillMaxWidth(), false)
                            }
                        }
                        // The last row is padded with weighted spacers so its covers keep the
                        // width of a full row; seven books give rows of 5 and 2, and the second
                        // row gets 3 spacers.
                        repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        card.mostRead?.let { book ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(Localizer.localize("Read the most"), fontWeight = FontWeight.SemiBold)
                Text(book.title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text(book.time, color = muted)
            }
        }
        // Each fact is a label and value pair, and merging descendants lets accessibility services
        // read the pair as one item.
        card.facts.forEach { (label, value) ->
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(label, color = muted, style = MaterialTheme.typography.bodyMedium)
                Text(value, fontWeight = FontWeight.SemiBold)
            }
        }
        Text(
            card.signature,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.End,
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * FileDialog in SAVE mode is modal, so setting isVisible blocks until the user closes it. The
 * suggested name comes from card.imageFileName().
 */
private fun saveReviewFile(
    scope: CoroutineScope,
    card: YearReviewCard,
    controller: LibraryController,
    books: Map<String, BookRecord>,
) {
    val dialog = FileDialog(null as java.awt.Frame?, Localizer.localize("Save…"), FileDialog.SAVE).apply {
        file = card.imageFileName()
        isVisible = true
    }
    // A cancelled dialog leaves directory or file null, and the function then returns without
    // rendering anything.
    val directory = dialog.directory ?: return
    val name = dialog.file ?: return
    // The image is rendered inside the coroutine first, and only the write moves to
    // Dispatchers.IO; writeBytes replaces any file that already exists with that name.
    scope.launch { controller.yearReviewPicture(card, books).let { withContext(Dispatchers.IO) { File(directory, name).writeBytes(it) } } }
}

// Renders the card off-screen at physical width, then crops the image to the measured card height.
suspend fun LibraryController.yearReviewPicture(
    card: YearReviewCard,
    books: Map<String, BookRecord>,
): ByteArray = withContext(Dispatchers.Default) {
    // At a density of 2, the 422 dp column becomes 844 physical pixels, so the exported image has
    // twice the on-screen detail.
    val scale = 2f
    val logicalWidth = 422
    val physicalWidth = (logicalWidth * scale).toInt()
    // The onGloballyPositioned callback sets this value during a render, and the crop below reads
    // it afterwards.
    var cardHeightPx = 0
    // The height of 4000 only bounds the canvas; a card taller than that is cut off when the
    // height is clamped.
    val scene = ImageComposeScene(width = physicalWidth, height = 4000, density = Density(scale)) {
        AppTheme(this@yearReviewPicture) {
            // The card view reads LocalAppState, so the controller is provided here; LocalActions
            // gets a fresh NavigationState.
            CompositionLocalProvider(
                LocalAppState provides this@yearReviewPicture,
                LocalActions provides NavigationState(),
            ) {
                // wrapContentHeight keeps the box at the height of its content instead of the 4000
                // px scene. Because onGloballyPositioned comes before background and padding, the
                // reported size includes the 16 dp padding.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(Alignment.Top)
                        .onGloballyPositioned { cardHeightPx = it.size.height }
                        .background(MaterialTheme.colorScheme.background)
                        .padding(16.dp),
                    contentAlignment = Alignment.TopCenter,
                ) { YearReviewCardView(card, books) }
            }
        }
    }
    try {
        var nanoTime = 0L
        // Twenty frames, each 50 ms apart in both scene time and real time, give anything that
        // changes across frames about one second to settle before the final frame.
        repeat(20) {
            scene.render(nanoTime)
            nanoTime += 50_000_000L
            Thread.sleep(50)
        }
        // The final frame is drawn at 1,000,000,000 ns.
        val rendered = scene.render(nanoTime)
        // If the box was never positioned, the height stays 0 and is raised to 1; anything taller
        // than the rendered image is limited to its height.
        val height = cardHeightPx.coerceIn(1, rendered.height)
        val cropped = Bitmap().apply { allocN32Pixels(physicalWidth, height) }
        // The source and destination rectangles are the same and both start at the origin, so the
        // top slice is copied without scaling.
        Canvas(cropped).drawImageRect(
            rendered,
            Rect.makeWH(physicalWidth.toFloat(), height.toFloat()),
            Rect.makeWH(physicalWidth.toFloat(), height.toFloat()),
        )
        // If encoding returns null, the `!!` throws, and the finally block still closes the scene.
        Image.makeFromBitmap(cropped).encodeToData()!!.bytes
    } finally { scene.close() }
}
