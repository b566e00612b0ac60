package com.garrelia.core.readers

import java.text.Normalizer
import kotlin.random.Random

/** The slash commands a chat knows, who may use each, its usage and what it does. */
enum class ChatCommand(val audience: Audience, val usage: String, val description: String) {
    /**
     * Entry order is the order availableFor, and so suggest, lists the commands.
     */
    help(Audience.everyone, "/help", "The commands you can use here."),
    me(Audience.everyone, "/me what you do", "Say what you are doing, as yourself (\"Ann waves\")."),
    shrug(Audience.everyone, "/shrug words", "Words with a shrug ¯\\_(ツ)_/¯."),
    roll(Audience.everyone, "/roll 2d6", "Roll dice (1d6 if not said) and show the roll."),
    flip(Audience.everyone, "/flip", "Flip a coin."),
    search(Audience.everyone, "/search words", "Search this chat's history."),
    club(Audience.everyone, "/club name", "Point to a club (as % does)."),
    leave(Audience.clubMembers, "/leave", "Leave this club."),
    info(Audience.clubMembers, "/info", "The club's details and members."),
    lend(Audience.friends, "/lend title", "Lend a book of yours to this friend: choose it as you type its title."),
    borrow(Audience.friends, "/borrow title", "Ask to borrow a book this friend read lately: choose it as you type its title."),
    announce(Audience.admins, "/announce words", "Write to everyone in the club (@all)."),
    poll(Audience.admins, "/poll question", "Ask a poll."),
    mute(Audience.admins, "/mute @name hours", "Mute a member: 24 hours or more (48, 3d), or forever."),
    unmute(Audience.admins, "/unmute @name", "Let a muted member write again."),
    remove(Audience.admins, "/remove @name", "Take a member out of the club."),
    hide(Audience.admins, "/hide #message", "Hide a message pointed to with #."),
    about(Audience.owner, "/about what the club is", "Say what the club is."),
    admin(Audience.owner, "/admin @name", "Make a member an admin."),
    unadmin(Audience.owner, "/unadmin @name", "Make an admin a member again."),
    rules(Audience.clubMembers, "/rules", "The club's rules.");

    /** What to say instead of running this command where it isn't allowed. */
    fun restrictionMessage(): String = when (audience) {
        Audience.owner -> "Only the club's owner can use /$name."
        Audience.admins -> "Only the club's admins can use /$name."
        Audience.friends -> "/$name is for a chat with a friend."
        else -> "/$name is for a club's chat."
    }

    companion object {
        /** The commands open to someone with this [role], in a club's chat or a friend's. */
        fun availableFor(role: String?, inClub: Boolean): List<ChatCommand> = entries.filter {
            when (it.audience) {
                Audience.everyone -> true
                Audience.friends -> !inClub
                Audience.clubMembers -> inClub
                // Owners count as admins here, so they get the admin commands too.
                Audience.admins -> inClub && (role == "admin" || role == "owner")
                Audience.owner -> inClub && role == "owner"
            }
        }

        /** What to offer while the text runs a slash command and has no spaces:
         *  at "/" all of them; while a word is going, the ones it starts. */
        fun suggest(text: String, role: String?, inClub: Boolean): List<ChatCommand> {
            // Suggestions stop once a space is typed, since arguments have begun.
            if (!text.startsWith("/") || text.contains(" ")) return emptyList()
            val word = text.drop(1).lowercase()
            return availableFor(role, inClub).filter { word.isEmpty() || it.name.startsWith(word) }
        }

        /** The command this text runs, if it is a slash command at all, and the words after it.
         *  `/rule` is taken for `/rules`. */
        fun running(text: String): Pair<ChatCommand, String>? {
            val trimmed = text.trim()
            if (!trimmed.startsWith("/")) return null
            // Names are matched in any case, so "/Rules" and "/RULE" both run rules.
            val name = trimmed.drop(1).takeWhile { !it.isWhitespace() }
            val command = entries.firstOrNull { it.name == name.lowercase() }
                ?: (if (name.lowercase() == "rule") rules else null)
                ?: return null
            // Cuts by the typed name's length, so "/rule  x" gives "x" even though it ran rules.
            return command to trimmed.drop(1 + name.length).trim()
        }

        /** `/lend` or `/borrow` with the title typed after it, if the text is one of them. */
        fun runningTitled(text: String): Pair<ChatCommand, String>? {
            // Unlike running, the text is not trimmed, so a leading space means no command.
            if (!text.startsWith("/")) return null
            val name = text.drop(1).takeWhile { !it.isWhitespace() }
            val command = entries.firstOrNull { it.name == name.lowercase() } ?: return null
            // A bare "/lend" gives null, but "/lend " gives lend with an empty title.
            if (command != lend && command != borrow || text.length <= 1 + name.length) return null
            return command to text.drop(1 + name.length).trim()
        }

        /** Lower case, accents off: one way to match what is typed against titles. */
        private fun normal(text: String) =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace("\\p{M}".toRegex(), "").lowercase()

        /** The places of the entries holding every typed word, those that begin with
         *  the words as typed first; all places when nothing was typed. */
        fun matches(word: String, strings: List<String>): List<Int> {
            val words = normal(word).split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) return strings.indices.toList()
            val typed = normal(word.trim())
            // Each word may sit anywhere in the entry, in any order.
            val kept = strings.indices.filter { n -> words.all { normal(strings[n]).contains(it) } }
            // Entries that start with the whole typed text come first, and each group keeps its
            // order. "the" over ["Of the Sea", "The Road"] gives [1, 0].
            return kept.filter { normal(strings[it]).startsWith(typed) } +
                kept.filter { !normal(strings[it]).startsWith(typed) }
        }

        /** The words followed by `¯\_(ツ)_/¯`, or the shrug alone when there are none. */
        fun withShrug(words: String): String {
            val shrug = "¯\\_(ツ)_/¯"
            return if (words.isBlank()) shrug else "${words.trim()} $shrug"
        }

        /** The roll `/roll NdM` asks for (1d6 when nothing is said), or null if it
         *  isn't 1 to 20 dice of 2 to 1000 sides. */
        fun rolling(text: String, random: (IntRange) -> Int = { it.random() }): String? {
            val dice = text.trim().lowercase()
            val (count, sides) = if (dice.isEmpty()) 1 to 6 else {
                // "d6" means one die, and "2d" or "2d6d" give null.
                val (left, right) = dice.split("d").let { if (it.size == 2) it[0] to it[1] else return null }
                (if (left.isEmpty()) 1 else left.toIntOrNull() ?: return null) to (right.toIntOrNull() ?: return null)
            }
            if (count !in 1..20 || sides !in 2..1000) return null
            val rolls = List(count) { random(1..sides) }
            val line = rolls.joinToString(" + ")
            // One die shows only its face. "2d6" rolling 3 and 5 shows "🎲 2d6: 3 + 5 = 8".
            return "🎲 ${count}d$sides: " + if (count == 1) "$line" else "$line = ${rolls.sum()}"
        }

        /** A heads or a tails. */
        fun flipping(heads: () -> Boolean = { Random.nextBoolean() }): String =
            if (heads()) "🪙 Heads" else "🪙 Tails"

        /** What follows `/me`, if anything. */
        fun remaining(text: String): String? {
            // The check is case-sensitive and needs the space, and "/me" with nothing after it
            // gives null.
            if (!text.startsWith("/me ")) return null
            return text.drop(4).trim().takeIf(String::isNotEmpty)
        }

        /** The one among [members] this text names by `@`, and what followed the name:
         *  the longest name that the text starts with, ending where a word does. */
        fun named(text: String, members: List<ReadersPerson>): Pair<ReadersPerson, String>? {
            val word = text.removePrefix("@")
            val normal = word.lowercase()
            val matching = members.filter {
                val name = it.name.lowercase()
                // The name must end the text or be followed by a space or non-alphanumeric, so
                // "@Ann," matches Ann but "@Anne" does not.
                normal.startsWith(name) &&
                    (normal.drop(name.length).let { rest -> rest.isEmpty() || rest[0].isWhitespace() || !rest[0].isLetterOrDigit() })
            }.maxByOrNull { it.name.length } ?: return null
            return matching to word.drop(matching.name.length).trim()
        }

        /** How long a mute is for: 24 hours when nothing is said, for good when
         *  "forever", "for good" or "always", else hours ("36", "36h") or days ("2d")
         *  between a day and a year; null otherwise. */
        fun muting(text: String): SubscriptionTerm? {
            val said = text.trim().lowercase()
            if (said.isEmpty()) return SubscriptionTerm.Hours(24)
            if (setOf("forever", "for good", "always").contains(said)) {
                return SubscriptionTerm.ForGood
            }
            val hours = when {
                // "2d" is 48 hours, and "0d" or "400d" fall outside the range and give null.
                said.endsWith("d") -> said.dropLast(1).toIntOrNull()?.times(24)
                said.endsWith("h") -> said.dropLast(1).toIntOrNull()
                else -> said.toIntOrNull()
            } ?: return null
            // The range runs from 24 to 8760 hours, so "12" gives null.
            return if (hours in 24..365 * 24) SubscriptionTerm.Hours(hours) else null
        }

        /** True when [member]'s role is strictly below the role held in [of]. */
        fun farShy(member: ReadersClub.Member, of: ReadersClub): Boolean {
            val part = mapOf("member" to 0, "admin" to 1, "owner" to 2)
            // Owner 2, admin 1, member 0. A null or unknown role counts as member, so a club with
            // no role never gives true.
            return (part[of.role ?: ""] ?: 0) > (part[member.role] ?: 0)
        }
    }

    /** Who may use a command. */
    enum class Audience {
        everyone,
        friends,
        clubMembers,
        admins,
        owner
    }
}
