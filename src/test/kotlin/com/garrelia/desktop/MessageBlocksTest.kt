/*
 * Checks how ReadersMessage splits text into blocks (a block quote with attribution, a bullet
 * list, a numbered list and a paragraph) and how refs become tappable words. Each block's words
 * are read back as one string through the words helper.
 */
package com.garrelia.desktop

import com.garrelia.core.readers.ReadersMessage
import com.garrelia.core.readers.ReadersMessageRef
import kotlin.test.Test
import kotlin.test.assertEquals

/** How a chat message's text is laid out in blocks, and its references made clickable. */
class MessageBlocksTest {
    /**
     * Flattens content into one string: regular words as their text and tappable ones as
     * "[title]". Any other kind of word fails the test.
     */
    private fun words(content: ReadersMessageContent) = content.words.map {
        when (it) {
            is ReadersMessageWord.Regular -> it.text
            is ReadersMessageWord.Tappable -> "[${it.title}]"
            else -> error("not made here: $it")
        }
    }.joinToString("")

    @Test
    fun `quotes, lists and paragraphs each make one block`() {
        // Bullets use both "-" and "•", and numbers both "1." and "2)". "plain words" follows the
        // list with no blank line, yet it starts a new paragraph. The "— Hamlet" line becomes the
        // quote's attribution, not quoted text.
        val text = "> To be\n> or not\n— Hamlet\n\n- one\n• two\n\n1. first\n2) second\nplain words\nmore words"
        val blocks = ReadersMessage(id = 1, text = text).blocks
        val quote = blocks[0] as ReadersMessageBlock.BlockQuote
        assertEquals("To be\nor not", words(quote.content))
        assertEquals("Hamlet", quote.attribution)
        assertEquals(listOf("one", "two"), (blocks[1] as ReadersMessageBlock.BulletList).items.map(::words))
        assertEquals(listOf("first", "second"), (blocks[2] as ReadersMessageBlock.NumberedList).items.map(::words))
        assertEquals("plain words\nmore words", words((blocks[3] as ReadersMessageBlock.Paragraph).content))
        assertEquals(4, blocks.size)
    }

    @Test
    fun `a quote without a name line has no attribution, and blank text no blocks`() {
        val quote = ReadersMessage(id = 1, text = "> alone").blocks.single() as ReadersMessageBlock.BlockQuote
        assertEquals(null, quote.attribution)
        // Text of only spaces and blank lines gives an empty list, not an empty paragraph.
        assertEquals(emptyList(), ReadersMessage(id = 2, text = " \n\n ").blocks)
    }

    @Test
    fun `references in the text become clickable words`() {
        val ref = ReadersMessageRef.createClubRef(7, "Poets")
        val message = ReadersMessage(id = 1, text = "Come to %Poets tonight", refs = listOf(ref))
        val paragraph = message.blocks.single() as ReadersMessageBlock.Paragraph
        assertEquals("Come to [%Poets] tonight", words(paragraph.content))
        // The words are "Come to ", the tappable "%Poets" and " tonight", so index 1 holds the
        // reference.
        assertEquals(ref, (paragraph.content.words[1] as ReadersMessageWord.Tappable).target)
    }
}
