package com.garrelia.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.manuscript.Manuscript
import com.garrelia.core.manuscript.ManuscriptEditor
import androidx.compose.material3.Text as AppText

@Composable
fun ChaptersDialogContent(
    chapters: List<Manuscript.Chapter>,
    editor: ManuscriptEditor,
    onDone: () -> Unit,
    onChapterSelected: (String) -> Unit,
    state: MutableState<Manuscript.Chapter?>,
) {
    Column(
        modifier = Modifier
            .width(480.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        chapters.forEachIndexed { index, chapter ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The editor switches chapter before onDone runs.
                TextButton(
                    onClick = {
                        editor.switchChapter(chapter.id)
                        onDone()
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    // An empty title falls back to the localized "Untitled" so the row is never
                    // blank.
                    val title = chapter.title.ifEmpty { Localizer.localize("Untitled") }
                    AppText(
                        text = title,
                        fontWeight = if (chapter.id == editor.chapterId) {
                            FontWeight.Bold
                        } else {
                            null
                        },
                        maxLines = 1,
                    )
                }
                TextButton(onClick = { onChapterSelected(chapter.id) }) {
                    ButtonLabels.renameManuscriptLabel()
                }
                // Both move buttons are disabled at the ends, so moveChapter never gets an index
                // outside 0 until size - 1. For example, the first row cannot target -1.
                IconButton(
                    onClick = { editor.moveChapter(index, index - 1) },
                    enabled = index > 0,
                ) {
                    ButtonLabels.moveUpIcon()
                }
                IconButton(
                    onClick = { editor.moveChapter(index, index + 1) },
                    enabled = index < chapters.size - 1,
                ) {
                    ButtonLabels.moveDownIcon()
                }
                // The delete button is hidden when a single chapter remains, so this list can
                // never remove the last chapter.
                if (chapters.size > 1) {
                    // Clicking delete only records the chapter in the shared state and removes
                    // nothing; deletion is left to whoever watches that state.
                    IconButton(onClick = { state.onChapterClicked(chapter) }) {
                        chapter.chapterDeleteIcon()
                    }
                }
            }
        }
    }
}

@Composable
fun Manuscript.Chapter.chapterDeleteIcon() {
    val description = Localizer.localize("Delete chapter")
    Icon(Icons.Default.Delete, contentDescription = description, tint = CalibreRose)
}

private fun MutableState<Manuscript.Chapter?>.onChapterClicked(chapter: Manuscript.Chapter) {
    value = chapter
}
