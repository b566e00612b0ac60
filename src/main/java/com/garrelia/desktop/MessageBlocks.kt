package com.garrelia.desktop

import com.garrelia.core.readers.MessageRefParser
import com.garrelia.core.readers.ReactionFormatter
import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersMessageRef
import java.time.Instant

/**
 * A message's text as [ReadersMessageItem] lays it out: paragraphs, quotes ("> " lines, an
 * optional "— name" line under them), bulleted ("- ", "• ") and numbered ("1. ") lists.
 */
sealed class ReadersMessageBlock {
    data class BlockQuote(val content: ReadersMessageContent, val attribution: String?) : ReadersMessageBlock()
    data class BulletList(val items: List<ReadersMessageContent>) : ReadersMessageBlock()
    data class NumberedList(val items: List<ReadersMessageContent>) : ReadersMessageBlock()
    data class Paragraph(val content: ReadersMessageContent) : ReadersMessageBlock()
}

/** The words of one block, in order; spacing is carried in the words themselves. */
class ReadersMessageContent(val words: List<ReadersMessageWord>)

/** One run of a block's text: plain words, or words that point somewhere when clicked. */
sealed class ReadersMessageWord {
    data class FootnoteRef(val title: String, val target: ReadersMessageRef?) : ReadersMessageWord()
    data class OneTimeTappable(val title: String, val target: ReadersMessageRef) : ReadersMessageWord()
    data class Regular(val text: String) : ReadersMessageWord()
    data class Spoiler(val content: String, val target: ReadersMessageRef) : ReadersMessageWord()
    data class SpoilerShown(val content: String, val target: ReadersMessageRef) : ReadersMessageWord()
    data class Style(val title: String, val target: ReadersMessageRef) : ReadersMessageWord()
    data class Tappable(val title: String, val target: ReadersMessageRef) : ReadersMessageWord()
}

private val bulletLine = Regex("^\\s*[-•]\\s+(.*)$")
private val numberedLine = Regex("^\\s*\\d+[.)]\\s+(.*)$")
private val quoteLine = Regex("^\\s*>\\s?(.*)$")
private val attributionLine = Regex("^\\s*(?:—|--)\\s*(.+)$")

/** The blocks of this message's text, its references (#message, %club, @name) made clickable. */
val ReadersMessage.blocks: List<ReadersMessageBlock>
    get() = messageBlocks(text, refs.orEmpty())

/** Whether the signed-in reader sent this message. */
val ReadersMessage.isFromUser: Boolean get() = mine

/** When the message was sent, in epoch seconds; null without a readable time. */
val ReadersMessage.sentAtTimestampSeconds: Long?
    get() = at?.let { runCatching { Instant.parse(it).epochSecond }.getOrNull() }

/** A send time for the chat: the time of day today, else the date and time. */
fun formatChatTimestamp(seconds: Long): String =
    ReactionFormatter.formatTimestamp(Instant.ofEpochSecond(seconds).toString())

/** Splits [text] into blocks; consecutive lines of one kind make one block, blank lines end one. */
internal fun messageBlocks(text: String, refs: List<ReadersMessageRef>): List<ReadersMessageBlock> {
    val blocks = mutableListOf<ReadersMessageBlock>()
    val lines = text.lines()
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        when {
            line.isBlank() -> i++
            quoteLine.matches(line) -> {
                val quoted = mutableListOf<String>()
                while (i < lines.size && quoteLine.matches(lines[i])) {
                    quoted += quoteLine.find(lines[i])!!.groupValues[1]
                    i++
                }
                val attribution = lines.getOrNull(i)?.let { attributionLine.find(it)?.groupValues?.get(1)?.trim() }
                if (attribution != null) i++
                blocks += ReadersMessageBlock.BlockQuote(messageContent(quoted.joinToString("\n"), refs), attribution)
            }
            bulletLine.matches(line) -> {
                val items = mutableListOf<ReadersMessageContent>()
                while (i < lines.size && bulletLine.matches(lines[i])) {
                    items += messageContent(bulletLine.find(lines[i])!!.groupValues[1], refs)
                    i++
                }
                blocks += ReadersMessageBlock.BulletList(items)
            }
            numberedLine.matches(line) -> {
                val items = mutableListOf<ReadersMessageContent>()
                while (i < lines.size && numberedLine.matches(lines[i])) {
                    items += messageContent(numberedLine.find(lines[i])!!.groupValues[1], refs)
                    i++
                }
                blocks += ReadersMessageBlock.NumberedList(items)
            }
            else -> {
                val paragraph = mutableListOf<String>()
                while (i < lines.size && lines[i].isNotBlank() && !quoteLine.matches(lines[i]) &&
                    !bulletLine.matches(lines[i]) && !numberedLine.matches(lines[i])
                ) {
                    paragraph += lines[i]
                    i++
                }
                blocks += ReadersMessageBlock.Paragraph(messageContent(paragraph.joinToString("\n"), refs))
            }
        }
    }
    return blocks
}

/** The words of [text]: its references as clickable words, the rest as plain words. */
private fun messageContent(text: String, refs: List<ReadersMessageRef>): ReadersMessageContent =
    ReadersMessageContent(
        MessageRefParser.splitByRefs(text, refs).map { (segment, ref) ->
            if (ref == null) ReadersMessageWord.Regular(segment) else ReadersMessageWord.Tappable(segment, ref)
        },
    )
