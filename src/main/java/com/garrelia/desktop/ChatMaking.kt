/*
 * Provides a dialog for composing a poll and a helper that sends a recorded file as a voice
 * message. The dialog keeps its question, answer fields, multiple-answer flag and end time in
 * Compose state, recomputes the cleaned answers and the submit check on every recomposition, and
 * hands the result to the caller's callback only from the confirm button. The voice helper makes a
 * single suspending call through the controller's client and returns the message that call
 * produces.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import com.garrelia.core.localization.Localizer.localize as localized
import com.garrelia.core.readers.ReadersAttachment
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReminderDelays
import com.garrelia.core.readers.MessageTarget
import java.io.File
import androidx.compose.material3.Text

/**
 * Confirming calls ask first and dismiss second, so the caller gets the poll before the dialog is
 * closed; all state below is lost once the dialog leaves composition.
 */
@Composable
fun AskPollDialog(
    dismiss: () -> Unit,
    ask: (String, List<String>, Boolean, Int?) -> Unit,
) {
    var question by remember { mutableStateOf("") }
    // Two empty fields start the list, which matches the minimum number of answers needed to
    // submit.
    val answers = remember { mutableStateListOf("", "") }
    var multipleAnswers by remember { mutableStateOf(false) }
    // The initial value is 24; the radio rows below replace it with whichever option the user
    // picks.
    var endsAfterHours by remember { mutableStateOf<Int?>(24) }
    // Blank fields are dropped, so positions in cleanAnswers can differ from field numbers: fields
    // "Yes ", "" and "no" become ["Yes", "no"], a size of 2, which passes the range check.
    val cleanAnswers = answers.map { it.trim() }.filter { it.isNotEmpty() }
    // A question and two to ten answers that differ regardless of case
    val canSubmit = question.isNotBlank()
        && cleanAnswers.size in 2..10
        && cleanAnswers.map { it.lowercase() }.toSet().size == cleanAnswers.size
    // With answers "Yes" and "yes", the lowercased set has size 1 against a list size of 2, so
    // canSubmit is false and the Ask button stays disabled.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    ask(question.trim(), cleanAnswers, multipleAnswers, endsAfterHours)
                    dismiss()
                },
                enabled = canSubmit,
                content = { Text(localized("Ask")) },
            )
        },
        dismissButton = {
            TextButton(onClick = dismiss, content = { Text(localized("Cancel")) })
        },
        title = { Text(localized("Ask a Poll")) },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                OutlinedTextField(
                    value = question,
                    onValueChange = { question = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(localized("Question")) },
                )
                // Each field writes back to the snapshot list by index, which triggers
                // recomposition; the label number is index + 1, so the first field shows 1.
                answers.forEachIndexed { index, answer ->
                    OutlinedTextField(
                        value = answer,
                        onValueChange = { answers[index] = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(localized("Answer %1\$@", index + 1)) },
                        singleLine = true,
                    )
                }
                // The button disappears at ten fields, and fields are never removed, so unused
                // ones stay blank and the filter above excludes them.
                if (answers.size < 10) {
                    TextButton(
                        onClick = { answers.add("") },
                        content = { Text(localized("Add Answer")) },
                    )
                }
                Text(
                    localized("Two to ten answers, each different. Members see how the votes stand once they have voted."),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The row itself is clickable, so tapping the label toggles the flag just as the
                // checkbox does.
                Row(
                    modifier = Modifier
                        .clickable { multipleAnswers = !multipleAnswers },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = multipleAnswers,
                        onCheckedChange = { multipleAnswers = it },
                    )
                    Text(localized("Several Answers"))
                }
                Text(
                    localized("Ends"),
                    modifier = Modifier.padding(top = 6.dp),
                    fontWeight = FontWeight.SemiBold,
                )
                // Each option gets its own row, and a row shows as selected only when its hours
                // value equals endsAfterHours.
                ReminderDelays.options.forEach { hours ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { endsAfterHours = hours },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = endsAfterHours == hours,
                            onClick = { endsAfterHours = hours },
                        )
                        Text(localized(ReminderDelays.label(hours)))
                    }
                }
            }
        },
    )
}

/**
 * Suspends until the client's sendMessage returns. The attachment is always named Voice.wav with
 * type audio/wav, whatever the file is actually called, and it carries the given duration; the
 * file goes in a one-element list, an empty string is passed as the fourth argument, and upload
 * progress is forwarded unchanged to onSendProgress.
 */
suspend fun sendVoiceMessage(
    controller: LibraryController,
    file: File,
    durationSeconds: Double,
    target: MessageTarget,
    onSendProgress: (Double) -> Unit,
): ReadersMessage =
    controller.readersClient().sendMessage("voice",
        ReadersAttachment(
            name = "Voice.wav",
            mime = "audio/wav",
            duration = durationSeconds,
        ),
        listOf(file),
        "",
        target,
        onSendProgress,
    )
