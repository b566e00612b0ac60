package com.garrelia.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.export.PictureAnswer
import com.garrelia.core.localization.Localizer
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.material3.Text

/**
 * Asks what each picture an import found among its books is: the cover of one of them, a book of
 * its own, the picture of the details beside it, or left out. Each starts at the import's guess;
 * Add takes the answers, closing the dialog the guesses.
 */
@Composable
internal fun PictureQuestionsDialog(asking: PageStyleParams) {
    val plan = asking.store
    val answers = remember(asking) { mutableStateMapOf<Int, PictureAnswer>().apply { plan.questions.forEach { put(it.book, it.guess) } } }
    fun label(answer: PictureAnswer): String = when (answer) {
        is PictureAnswer.CoverOf -> Localizer.localize("The cover of “%1\$@”", plan.books.getOrNull(answer.book)?.files?.firstOrNull()?.nameWithoutExtension.orEmpty())
        PictureAnswer.Details -> Localizer.localize("The picture of the details beside it, not a book")
        PictureAnswer.Book -> Localizer.localize("A book of its own")
        PictureAnswer.LeftOut -> Localizer.localize("Leave it out")
    }
    AlertDialog(
        onDismissRequest = { asking.onChange(emptyMap()) },
        title = { Text(Localizer.localize("What Are These Pictures?")) },
        text = {
            Column(Modifier.widthIn(max = 560.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                for (question in plan.questions) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        remember(question.picture) { runCatching { SkiaImage.makeFromEncoded(question.picture.readBytes()).toComposeImageBitmap() }.getOrNull() }
                            ?.let { Image(it, question.picture.name, Modifier.width(64.dp)) }
                        Column {
                            Text(question.picture.name, fontWeight = FontWeight.SemiBold)
                            val choices = question.covers.map { PictureAnswer.CoverOf(it) } +
                                listOfNotNull(PictureAnswer.Details.takeIf { question.mayBeDetails }) + PictureAnswer.Book + PictureAnswer.LeftOut
                            for (choice in choices) {
                                Row(Modifier.clickable { answers[question.book] = choice }, verticalAlignment = Alignment.CenterVertically) {
                                    RadioButton(answers[question.book] == choice, { answers[question.book] = choice })
                                    Text(label(choice))
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { asking.onChange(answers.toMap()) }) { Text(Localizer.localize("Add")) } },
    )
}
