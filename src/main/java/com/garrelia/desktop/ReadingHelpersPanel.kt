/*
 * Runs the reading helpers' dialog. A request chosen from the ✨ menu, or an Explain request, is
 * mapped to an AssistantMode. The panel then starts a job over the book, up to the reader's place
 * or the chosen words, and shows the assistant's progress, the recap or explanation, the people
 * found, or an error. In Question mode it also keeps a list of exchanges and an input field for
 * new questions. jobState holds the current job, so the Stop button and the running check see the
 * same job. When no model is present, the panel shows ReadingHelperModel so the model can be
 * downloaded or removed.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.assistant.AssistantJump
import com.garrelia.core.assistant.AssistantWording
import com.garrelia.core.assistant.BookAssistant
import com.garrelia.core.assistant.ReadingPoint
import com.garrelia.core.assistant.ReadingSource
import com.garrelia.core.assistant.WhoIsWho
import com.garrelia.core.localization.AppLocale
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.PageTextCache
import com.garrelia.core.model.BookFormat
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/**
 * What the reading helpers' panel does once the answers' language is chosen: write a recap, list
 * the people, or explain chosen words. [Translation] starts nothing: the panel then only puts the
 * reader's own questions (Ask the Book), in the language chosen.
 */
enum class AssistantMode { Recap, People, Explain, Translation }

/** The interface's language, as a two-letter code: the language the helpers answer in. */
internal fun shortLocaleCode(): String = AppLocale.languageCode()

/**
 * Runs [mode] with [assistant] over the book as far as [answerLoader] says, as the one job in
 * [jobState]: the recap, or the explanation of the words in [inputState], goes to [statusState],
 * Who's Who to [messagesState], and why there is none to [errorState].
 */
internal fun loadManifestAndStart(
    scope: CoroutineScope,
    jobState: MutableState<Job?>,
    inputState: MutableState<String>,
    mode: AssistantMode,
    assistant: BookAssistant,
    answerLoader: suspend () -> ReadingPoint,
    statusState: MutableState<String>,
    messagesState: MutableState<MutableList<WhoIsWho>>,
    errorState: MutableState<String?>,
) {
    // Any earlier job is cancelled first, so two jobs never write into the same result states. The
    // old error is cleared so that a new attempt does not start out showing the last failure.
    jobState.value?.cancel()
    errorState.value = null
    // The job is stored so that the panel's Stop button can cancel it and its running check can
    // see whether it is still active.
    jobState.value = scope.launch {
        try {
            // Suspends until the reading point is known. For Explain this is the chosen words'
            // chapter and start; for the other modes it is the reader's current place.
            val point = answerLoader()
            when (mode) {
                AssistantMode.Recap -> statusState.value = assistant.summarizeSection(point)
                // The matches are copied into a new list and assigned to the state, which replaces
                // the state's value so the panel recomposes with the new people.
                AssistantMode.People -> messagesState.value = assistant.findMatches(point).toMutableList()
                // Reads inputState when the job runs, not when it was launched, so the words in
                // the field at that moment are explained.
                AssistantMode.Explain -> statusState.value = assistant.findQuoteContext(inputState.value, point.chapter, point.offset)
                // Translation does no work here; questions are sent through the input field's send
                // button and Enter key instead.
                AssistantMode.Translation -> Unit
            }
        } catch (e: CancellationException) {
            // In Kotlin, CancellationException is an Exception. Without this rethrow, a Stop would
            // be caught below and shown as an error instead of simply ending the coroutine.
            throw e
        } catch (e: Exception) {
            // Falls back to toString when the exception has no message, so the error text is never
            // null once an exception is caught.
            errorState.value = e.message ?: e.toString()
        }
    }
}

/** The reader's ✨ button: Recap So Far, Who's Who and Ask the Book, each opened by [open]. */
internal fun readingHelpersEntry(ink: Color, open: (NoteRequest) -> Unit): MenuEntries =
    MenuEntries(listOf(NoteRequest.Recap, NoteRequest.People, NoteRequest.Question).map { it.title to { open(it) } }) {
        // Whether the dropdown is open is kept only for this button's own composition and starts
        // closed.
        var shown by remember { mutableStateOf(false) }
        MenuOpenOverBooks(shown)
        Box {
            IconButton(onClick = { shown = true }) {
                Icon(Icons.Outlined.AutoAwesome, contentDescription = Localizer.localize("Reading Helpers"), tint = ink)
            }
            // Every item closes the menu before calling open, so the menu is gone before the
            // helper's panel appears.
            DropdownMenu(expanded = shown, onDismissRequest = { shown = false }) {
                DropdownMenuItem(ReadingHelpersSingletons.helperText, { shown = false; open(NoteRequest.Recap) }, leadingIcon = ReadingHelpersSingletons.notesIcon)
                DropdownMenuItem(ReadingHelpersSingletons.helperLabel, { shown = false; open(NoteRequest.People) }, leadingIcon = ReadingHelpersSingletons.peopleIcon)
                DropdownMenuItem(ReadingHelpersSingletons.askBook, { shown = false; open(NoteRequest.Question) }, leadingIcon = ReadingHelpersSingletons.questionIcon)
            }
        }
    }

/**
 * The reading helpers for the book of [pane]: [request] worked out by [BookAssistant] from the book
 * up to [readTo] only. Without the model, its download is offered first. A passage an answer rests
 * on opens with [goTo].
 */
@Composable
internal fun ReadingHelpersPanel(pane: BookPane, request: NoteRequest, readTo: () -> ReadingPoint, goTo: (AssistantJump) -> Unit, close: () -> Unit) {
    val app = LocalAppState.current
    val record = pane.book
    val model = app.readingHelper.assistant
    val scope = rememberCoroutineScope()
    // The book's pages are read the way read-aloud reads them, from a copy of the book opened for it.
    val assistant = remember(model) {
        // The assistant is null while no model is loaded, and it is rebuilt whenever the model
        // changes. Its third argument joins the format name and the local file's byte length with
        // "|".
        model?.let {
            BookAssistant(
                record.key, record.title, "${pane.file.formatName}|${pane.localFile.length()}", it,
                File(app.readingHelper.modelDir, "Notes"), AssistantWording.current(),
            ) {
                // Falls back to EPUB when the file has no format. If the book cannot be opened,
                // error() throws an IllegalStateException carrying the localized message.
                val book = openReader(pane.localFile, pane.file.format ?: BookFormat.epub, record.title)
                    ?: error(Localizer.localize("“%1\$@” could not be opened.", record.title))
                ReadingSource.create(PageTextCache(book, record.languages))
            }
        }
    }
    // Not keyed by request, so a job started for one request can still be cancelled after the
    // request changes.
    val jobState = remember { mutableStateOf<Job?>(null) }
    // These states are keyed by request, so switching requests resets the field, recap, people and
    // error. The field is pre-filled with the Explain request's words, or is empty for other
    // requests.
    val inputState = remember(request) { mutableStateOf((request as? NoteRequest.Explain)?.words.orEmpty()) }
    val statusState = remember(request) { mutableStateOf("") }
    val messagesState = remember(request) { mutableStateOf(mutableListOf<WhoIsWho>()) }
    val errorState = remember(request) { mutableStateOf<String?>(null) }
    // The question exchanges are not keyed by request; they last as long as the panel stays in
    // composition.
    val exchanges = remember { mutableStateListOf<AssistantExchange>() }
    // Question has no mode of its own and uses Translation, which starts no work and only shows
    // the exchanges and the input field.
    val mode = when (request) {
        NoteRequest.Recap -> AssistantMode.Recap
        NoteRequest.People -> AssistantMode.People
        NoteRequest.Question -> AssistantMode.Translation
        is NoteRequest.Explain -> AssistantMode.Explain
    }
    // Explain reads the book up to the chosen words; the other helpers up to the reader's place.
    val answerLoader: suspend () -> ReadingPoint = { if (request is NoteRequest.Explain) ReadingPoint(request.chapter, request.start) else readTo() }
    // Does nothing while there is no assistant. Otherwise it launches a coroutine that builds an
    // AssistantRequestLambda from the panel's states and calls it with that coroutine's scope.
    fun start() {
        val helper = assistant ?: return
        scope.launch {
            AssistantRequestLambda(
                helper, app.preferences.assistantAnswersInBookLanguage, mode, scope, jobState, inputState,
                answerLoader, statusState, messagesState, errorState,
            )(this)
        }
    }
    // Runs again when the assistant appears, for example once the model has downloaded, and when
    // the request changes.
    LaunchedEffect(assistant, request) { start() }
    // Stays null while there is no assistant; the body uses that to show the model section
    // instead.
    val stateHolder = assistant?.state?.collectAsState()
    val state = stateHolder?.value
    // The panel counts as running while the job is active, and also while the assistant is in any
    // state but Idle, even if no job is held.
    val running = jobState.value?.isActive == true || (state != null && state != BookAssistant.AssistantState.Idle)
    AlertDialog(
        onDismissRequest = close,
        title = { Text(request.title) },
        text = {
            Column(Modifier.width(520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Without an assistant, only the model section is shown. return@Column leaves the
                // column lambda, so nothing below is composed.
                if (assistant == null || stateHolder == null) {
                    ReadingHelperModel()
                    return@Column
                }
                when (state) {
                    is BookAssistant.AssistantState.Reading -> LinearProgressIndicator(progress = { state.done.toFloat() / state.of.coerceAtLeast(1) }, modifier = Modifier.fillMaxWidth())
                    // No count is known while writing, so the bar is indeterminate.
                    BookAssistant.AssistantState.Writing -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    else -> Unit
                }
                if (request is NoteRequest.Explain) Text("“${request.words}”", fontStyle = FontStyle.Italic)
                errorState.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (statusState.value.isNotEmpty()) Text(statusState.value)
                // Each person found is shown as a bold name followed by their role.
                for (person in messagesState.value) {
                    Text(person.name, fontWeight = FontWeight.SemiBold)
                    Text(person.role)
                }
                if (mode == AssistantMode.Translation) {
                    for (exchange in exchanges) {
                        Text(exchange.question, fontWeight = FontWeight.SemiBold)
                        (exchange.answer ?: exchange.failure)?.let { Text(it, color = if (exchange.failure != null) MaterialTheme.colorScheme.error else Color.Unspecified) }
                        exchange.sources.forEachIndexed { index, passage ->
                            key(AssistantSourceKeys.sourceKey(index)) {
                                TextButton(onClick = { goTo(assistant.buildSearchHit(passage)) }) {
                                    // The passage's page label is followed by at most its first 80
                                    // characters, taken after trimming.
                                    Text(assistant.pageLabel(passage.chapter) + ": " + passage.text.trim().take(80))
                                }
                            }
                        }
                    }
                    // The send button and the Enter key get the same arguments, so both ways of
                    // sending a question behave alike.
                    OutlinedTextField(
                        value = inputState.value,
                        onValueChange = { inputState.value = it },
                        placeholder = ReadingHelpersSingletons.askQuestion,
                        trailingIcon = {
                            IconButton(onClick = { observeModelState(exchanges, scope, inputState, stateHolder, assistant, answerLoader, jobState) }, content = ReadingHelpersSingletons.sendIcon)
                        },
                        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent(
                            EnterKeyHandler(exchanges, scope, inputState, stateHolder, assistant, answerLoader, jobState),
                        ),
                    )
                }
                // The assistant's settings footer is shown under every result, localized.
                Text(Localizer.localize(assistant.settings.footer), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        confirmButton = { TextButton(onClick = close, content = ReadingHelpersSingletons.doneButton) },
        dismissButton = {
            when {
                // Stop cancels only the held job. When "running" comes from the assistant's state
                // alone, jobState may hold no active job to cancel.
                running -> TextButton(onClick = { jobState.value?.cancel() }, content = ReadingHelpersSingletons.stopButton)
                // Try Again is offered only when nothing is running and an error is shown. It runs
                // start() again with the same request and states.
                errorState.value != null -> TextButton(onClick = { start() }, content = ReadingHelpersSingletons.tryAgainButton)
            }
        },
    )
}

/**
 * The reading helpers' model: what downloading it costs, its download with progress and failure,
 * and removing it again.
 */
@Composable
internal fun ReadingHelperModel() {
    val helper = LocalAppState.current.readingHelper
    val scope = rememberCoroutineScope()
    // Starts from the manifest the helper already holds; ManifestLoader then updates it inside the
    // effect, keyed by helper.
    val manifestState = remember { mutableStateOf(helper.manifest) }
    LaunchedEffect(helper) { ManifestLoader(helper, manifestState)(this) }
    val manifest = manifestState.value
    var removing by remember { mutableStateOf(false) }
    val progress = helper.downloadProgress
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The model is installed, needs no repair, and no update is known (no manifest, or a
        // manifest offering none). In that case only removal is offered.
        if (helper.modelFile != null && !helper.needsRepair() && (manifest == null || !helper.isUpdateAvailable(manifest))) {
            TextButton(onClick = { removing = true }, content = ReadingHelpersSingletons.removeModel)
        } else if (manifest != null) {
            Text(helper.describeUpdate(manifest))
            if (progress != null) {
                LinearProgressIndicator(progress = { progress.toFloat() }, modifier = Modifier.fillMaxWidth())
                TextButton(onClick = { helper.cancel() }, content = ReadingHelpersSingletons.cancel)
            } else {
                TextButton(onClick = { helper.startDownload(manifest) }, content = ReadingHelpersSingletons.download)
            }
        } else if (helper.isLoading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The helper's error is shown under whichever branch above was taken.
        helper.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // Removal asks for confirmation first. Pruning runs on Dispatchers.IO from this composable's
    // scope, so the removal stops if the section leaves composition.
    if (removing) {
        AlertDialog(
            onDismissRequest = { removing = false },
            title = ReadingHelpersSingletons.removeModelTitle,
            text = ReadingHelpersSingletons.helpersNoticeBody,
            confirmButton = {
                TextButton(onClick = {
                    removing = false
                    scope.launch(Dispatchers.IO) { helper.pruneModels() }
                }, content = ReadingHelpersSingletons.remove)
            },
            dismissButton = { TextButton(onClick = { removing = false }, content = ReadingHelpersSingletons.cancelDialog) },
        )
    }
}
