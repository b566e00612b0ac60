/*
 * Tests ChatTargetParser. It takes the word being typed after @, % or # and offers matching
 * ChatTarget suggestions from the club's members, the clubs passed in and the messages passed in.
 * formatTarget then writes the chosen target into the text. PersonMentions and MessageRefParser
 * check the finished text: which member ids and which references it carries. The club fixture
 * takes a role, so the same three members can be seen from a plain member's side or an admin's
 * side.
 */
package com.garrelia.core.readers

import kotlin.test.Test
import kotlin.test.assertEquals

/** What the chat box offers as one types (@members, @all, %clubs, #messages) and who a message tells. */
class ChatTargetsTest {
    private val ann = ReadersPerson(id = 1, name = "Ann")
    private val bob = ReadersPerson(id = 2, name = "Bob")
    private val bea = ReadersPerson(id = 3, name = "Bea")
    private fun club(role: String) = ReadersClub(
        id = 9, name = "Dune Readers", role = role, joined = true,
        memberDetails = listOf(ann, bob, bea).map { ReadersClub.Member(it) },
    )

    @Test
    fun `a member named with @ is offered, chosen and told, and @all only from the club's admins`() {
        // The arguments are the text, the current club, the writer's id, the clubs % can offer,
        // and the messages # can offer.
        val offered = ChatTargetParser.parseTargets("hi @b", club("member"), ann.id, emptyList(), emptyList())
        // The writer is not offered, nor @all to a member.
        assertEquals(listOf<ChatTarget>(ChatTarget.Member(bob), ChatTarget.Member(bea)), offered)
        // A bare @ from an admin lists the members and ends with Everyone.
        val admin = ChatTargetParser.parseTargets("hi @", club("admin"), ann.id, emptyList(), emptyList())
        assertEquals(ChatTarget.Everyone, admin.last())

        val text = ChatTargetParser.formatTarget(ChatTarget.Member(bob), "hi @b")
        // The typed fragment is replaced by the full name, and a space is added after it.
        assertEquals("hi @Bob ", text)
        val members = club("member").memberDetails!!.map { it.person }
        // mentionedIds returns the ids paired with whether @all counted. With allowAll false, the
        // @all in the text is ignored rather than rejected.
        assertEquals(listOf(bob.id) to false, PersonMentions.mentionedIds(text + "and @all", members, allowAll = false))
        assertEquals(listOf(bob.id) to true, PersonMentions.mentionedIds(text + "and @all", members, allowAll = true))
    }

    @Test
    fun `clubs come after %, this club's messages after #, and a chosen one is sent as a reference`() {
        val dune = club("member")
        val other = ReadersClub(id = 4, name = "Poetry Circle", about = "Verse")
        val clubs = ChatTargetParser.parseTargets("see %poe", dune, ann.id, listOf(dune, other), emptyList())
        // Both clubs are passed in, but only the other one matches poe.
        assertEquals(listOf<ChatTarget>(ChatTarget.Club(other)), clubs)
        val text = ChatTargetParser.formatTarget(clubs.single(), "see %poe")
        assertEquals("see %Poetry Circle ", text)
        // The chosen club becomes a message reference, and refsInText finds that same reference
        // again in the formatted text.
        val ref = ChatTargetParser.toMessageRef(clubs.single())!!
        assertEquals(listOf(ref), MessageRefParser.refsInText(listOf(ref), text + "tonight"))

        val said = listOf(ReadersMessage(id = 5, text = "the spice must flow"), ReadersMessage(id = 6, text = "hello", hidden = true))
        // The word after # is matched against message text, so only message 5, which contains
        // spice, is offered.
        assertEquals(listOf(5), ChatTargetParser.parseTargets("as #spice", dune, ann.id, emptyList(), said).map { (it as ChatTarget.Message).message.id })
        // A friend's chat has no messages to point at.
        assertEquals(emptyList(), ChatTargetParser.parseTargets("as #spice", null, ann.id, emptyList(), said))
    }
}
