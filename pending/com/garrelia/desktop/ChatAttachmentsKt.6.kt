package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer.localize as Loc
import com.garrelia.core.localization.Localizer
import com.garrelia.core.model.BookFile
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersMessageRef
import androidx.compose.material3.Text as TextLabel

@Composable
private fun MessageText(
    text: String,
) {
    // Matches one or more non-asterisk characters between single asterisks. "a *b* c" becomes "a
    // ", a highlighted "b", then " c". "**" and a lone "*" never match and stay as literal text.
    val annotationRegex = """\*([^*]+)\*""".toRegex()

    val annotated = buildAnnotatedString {
        var lastIndex = 0
        annotationRegex.findAll(text).forEach { match ->
            val range = match.range
            append(text.substring(lastIndex, range.first))
            withStyle(
                SpanStyle(background = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                append(match.groupValues[1])
            }
            // The match range is inclusive, so the next plain segment starts one past its last
            // index (the closing asterisk).
            lastIndex = range.last + 1
        }
        // Appends whatever follows the last match. With no match this is the whole text, and for
        // empty text it appends nothing.
        append(text.substring(lastIndex))
    }
    Text(annotated)
}

@Composable
private fun ReadersMessageItem(
    message: ReadersMessage,
    itemIndex: Long,
    onMessagePartClicked: (ReadersMessageRef) -> Unit,
) {
    SelectionContainer {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
            // Each bubble is capped at 560dp wide inside a full-width row.
            Surface(
                modifier = Modifier.widthIn(max = 560.dp),
                shape = RoundedCornerShape(8.dp),
                color = if (message.isFromUser) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // Messages without a send time show no timestamp line.
                    message.sentAtTimestampSeconds?.let { seconds ->
                        TextLabel(
                            text = formatChatTimestamp(seconds),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    message.blocks.forEach { block ->
                        ReadersMessageBlock(
                            block = block,
                            itemIndex = itemIndex,
                            onMessagePartClicked = onMessagePartClicked,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ReadersMessageBlock(
    block: ReadersMessageBlock,
    itemIndex: Long,
    onMessagePartClicked: (ReadersMessageRef) -> Unit,
) {
    // Rebinding the block to itself lets each branch use the smart-cast subtype's fields.
    when (val block = block) {
        is ReadersMessageBlock.BlockQuote -> {
            // Quotes with an attribution are indented and followed by a "— name" line. Quotes
            // without one get the accent bar instead.
            if (block.attribution != null) {
                Column(modifier = Modifier.padding(start = 16.dp)) {
                    ReadersMessageContent(block.content, itemIndex, onMessagePartClicked)
                    TextLabel(
                        text = "— ${block.attribution}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.35f))
                        .width(3.dp)
                        .height(IntrinsicSize.Max),
                )
                val quoteContent = block.content
                Column(modifier = Modifier.padding(end = 16.dp)) {
                    ReadersMessageContent(quoteContent, itemIndex, onMessagePartClicked)
                }
            }
        }
        is ReadersMessageBlock.BulletList -> {
            Column {
                block.items.forEach { item ->
                    Row(verticalAlignment = Alignment.Top) {
                        TextLabel(
                            text = "•",
                            modifier = Modifier.padding(end = 8.dp),
                        )
                        Column {
                            ReadersMessageContent(item, itemIndex, onMessagePartClicked)
                        }
                    }
                }
            }
        }
        is ReadersMessageBlock.NumberedList -> {
            Column {
                // Numbering is 1-based, so the first item shows "1.".
                block.items.forEachIndexed { index, item ->
                    Row(verticalAlignment = Alignment.Top) {
                        TextLabel(
                            text = "${index + 1}.",
                            modifier = Modifier.padding(end = 8.dp),
                        )
                        Column {
                            ReadersMessageContent(item, itemIndex, onMessagePartClicked)
                        }
                    }
                }
            }
        }
        is ReadersMessageBlock.Paragraph -> {
            ReadersMessageContent(block.content, itemIndex, onMessagePartClicked)
        }
    }
}

@Composable
private fun ReadersMessageContent(
    content: ReadersMessageContent,
    itemIndex: Long,
    onMessagePartClicked: (ReadersMessageRef) -> Unit,
) {
    // Link that reports the referenced message part when clicked.
    fun refLink(ref: ReadersMessageRef) = LinkAnnotation.Clickable(
        tag = ref.toString(),
        linkInteractionListener = { onMessagePartClicked(ref) },
    )

    val annotated = buildAnnotatedString {
        // Words are appended back to back with no separator, so any spacing has to be carried in
        // the word text itself.
        for (word in content.words) {
            when (word) {
                is ReadersMessageWord.FootnoteRef -> {
                    withStyle(
                        SpanStyle(
                            baselineShift = BaselineShift.Subscript,
                            fontSize = 12.sp,
                            color = Color(0xFF1A73E8),
                        )
                    ) {
                        val target = word.target
                        // A footnote without a target still gets the footnote style but has no
                        // link and does nothing when clicked.
                        if (target != null) {
                            val annotation = refLink(target)
                            withLink(annotation) {
                                append(word.title)
                            }
                        } else {
                            append(word.title)
                        }
                    }
                }
                is ReadersMessageWord.OneTimeTappable -> {
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF1A73E8),
                            fontSize = 12.sp,
                        )
                    ) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.title)
                        }
                    }
                }
                is ReadersMessageWord.Regular -> {
                    append(word.text)
                }
                is ReadersMessageWord.Spoiler -> {
                    // Background and text are both black, so the content stays unreadable while
                    // remaining clickable through its link.
                    withStyle(
                        SpanStyle(
                            background = Color.Black,
                            color = Color.Black,
                        )
                    ) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.content)
                        }
                    }
                }
                is ReadersMessageWord.SpoilerShown -> {
                    withStyle(
                        SpanStyle(
                            background = Color.Black,
                            fontSize = 12.sp,
                        )
                    ) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.content)
                        }
                    }
                }
                is ReadersMessageWord.Style -> {
                    val spanStyle = SpanStyle(
                        color = Color(0xFF1A73E8),
                        fontSize = 12.sp,
                    )
                    withStyle(spanStyle) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.title)
                        }
                    }
                }
                is ReadersMessageWord.Tappable -> {
                    withStyle(
                        SpanStyle(
                            color = Color(0xFF1A73E8),
                            fontSize = 12.sp,
                        )
                    ) {
                        val annotation = refLink(word.target)
                        withLink(annotation) {
                            append(word.title)
                        }
                    }
                }
            }
        }
    }

    Text(annotated)
}

@Composable
private fun SuggestionBar(
    suggestions: List<Pair<String, String?>>,
    onItemClick: (Int) -> Unit,
) {
    Surface {
        LazyColumn {
            // The callback receives the position in the suggestions list, so the caller must
            // resolve it against the same list that was rendered.
            items(suggestions.size) { index ->
                val (title, subtitle) = suggestions[index]
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onItemClick(index) }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                ) {
                    TextLabel(
                        text = title,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // A null subtitle leaves a single-line row. A non-null one is shown through
                    // Loc.
                    if (subtitle != null) {
                        TextLabel(
                            text = Loc(subtitle),
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ChatCommandsDialog(
    commands: List<ChatCommand>,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle(text = ChatAttachmentsComposables.instance.chatCommandsTitle) },
        text = {
            LazyColumn(
                modifier = Modifier
                    .width(460.dp)
                    .heightIn(max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(commands) { command ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Command names sit in a fixed 140dp right-aligned column so the titles
                        // line up. The text column takes the remaining width.
                        Box(
                            modifier = Modifier.width(140.dp),
                            contentAlignment = Alignment.TopEnd,
                        ) {
                            TextLabel(
                                text = command.command,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Right,
                            )
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                TextLabel(text = command.title, fontWeight = FontWeight.SemiBold)
                                TextLabel(
                                    text = command.description,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                TextLabel(text = ChatAttachmentsComposables.instance.doneLabel)
            }
        },
    )
}

@Composable
private fun ChooseBookDialog(
    matches: List<BookFile>,
    bookName: (BookFile) -> String,
    onPick: (BookFile) -> Unit,
    onDismiss: () -> Unit,
) {
    // The query lives only as long as this dialog stays in composition, so each new opening starts
    // with an empty search.
    var query by remember { mutableStateOf("") }
    // Filtering reruns only when the match list or the query changes. A query of only whitespace
    // counts as blank and shows every match. Otherwise the query is used untrimmed, so a leading
    // space must also appear in the name.
    val filtered = remember(matches, query) {
        if (query.isBlank()) matches
        else matches.filter { file -> bookName(file).contains(query, ignoreCase = true) }
    }
    val title = ChatAttachmentsComposables.instance.chooseBookTitle
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { TextLabel(text = title) },
        text = {
            Column(
                modifier = Modifier.width(460.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text(ChatAttachmentsComposables.instance.chooseBookSearchPlaceholder) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // This also covers an empty match list, so the dialog always shows at least
                    // the no-matches line.
                    if (filtered.isEmpty()) {
                        item {
                            TextLabel(
                                text = ChatAttachmentsComposables.instance.chooseBookNoMatches,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(vertical = 8.dp),
                            )
                        }
                    } else {
                        // Keys must be unique within the list, so two matches sharing a filePath
                        // make the lazy list throw; filePath also keeps each row's state attached
                        // to its file as the filter changes.
                        items(filtered, key = { it.filePath }) { file ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(file) }
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                            ) {
                                TextLabel(
                                    text = bookName(file),
                                    fontWeight = FontWeight.SemiBold,
                                )
                                TextLabel(
                                    text = file.formatName,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Cancel only dismisses. A book is picked by clicking its row.
                TextLabel(text = Localizer.localize("Cancel"))
            }
        },
    )
}
