package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.garrelia.core.home.VocabularyWord
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.marian.ModelCatalog
import androidx.compose.material3.Text

/**
 * Translates [word] (words chosen in a book, with their language and place) into the reader's
 * language (Settings › Translate Into, else the interface's), offering the translation model when
 * it is not on the computer yet; with Say It, Look Up, Copy, and Add to Vocabulary.
 */
@Composable
internal fun TranslatorSheet(word: VocabularyWord, close: () -> Unit) {
    val app = LocalAppState.current
    val translator = app.translator()
    val vocabulary = app.vocabulary
    val into = app.preferences.translationTarget.ifEmpty { AppLocale.languageCode() }
    val result by produceState<LookupResult>(LookupResult.Working, word.word, into, translator.revision) {
        value = translator.translate(word.word, word.language, into)
    }
    val clipboard = LocalClipboardManager.current
    val kept = vocabulary.words.any { it.normalizedWord == word.normalizedWord }
    AlertDialog(
        onDismissRequest = close,
        title = TranslatorComposables.translateLambda,
        text = {
            Column(Modifier.width(480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(word.word, style = MaterialTheme.typography.bodyLarge)
                HorizontalDivider()
                when (val r = result) {
                    LookupResult.Working -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    is LookupResult.Done -> Text(r.text, style = MaterialTheme.typography.bodyLarge)
                    is LookupResult.Unavailable -> Text(r.why)
                    is LookupResult.Failed -> Text(r.why, color = MaterialTheme.colorScheme.error)
                    is LookupResult.NeedsModel -> {
                        Text(Localizer.localize(
                            "Translating needs %1\$@ on the computer, about %2\$@ MB. Nothing leaves it.",
                            translator.describePack(r.model), ModelCatalog.getModelSizeMb(r.model),
                        ))
                        val progress = translator.downloadProgress[r.model.pair]
                        if (progress != null) {
                            LinearProgressIndicator(progress = { progress.toFloat() }, modifier = Modifier.fillMaxWidth())
                        } else {
                            TextButton(onClick = { translator.startDownload(r.model) {} }) { Text(Localizer.localize("Download")) }
                        }
                        translator.status?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { SpeechService.speakAsync(word.word, word.language) }, content = TranslatorComposables.sayItLambda)
                    TextButton(onClick = {
                        lookupOpen(word.word, word.language)
                        vocabulary.addWord(word.copy(translation = result.text, translationLanguage = result.text?.let { into }))
                    }, content = TranslatorComposables.lookUpLambda)
                    TextButton(onClick = { clipboard.setText(AnnotatedString(result.text ?: word.word)) }, content = TranslatorComposables.copyLambda)
                }
            }
        },
        confirmButton = { TextButton(onClick = close, content = TranslatorComposables.doneLambda) },
        dismissButton = {
            TextButton(
                onClick = { vocabulary.addWord(word.copy(translation = result.text, translationLanguage = result.text?.let { into })) },
                enabled = !kept,
                content = if (kept) TranslatorComposables.inVocabularyLambda else TranslatorComposables.addToVocabularyLambda,
            )
        },
    )
}
