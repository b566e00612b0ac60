package com.garrelia.core.readers

/**
 * Slash-commands of the club chat.
 *
 * Parsing lives in ChatCommand; this class checks that a command is available,
 * runs it and reports the outcome in the chat.
 */
class ClubCommands(private val clubView: ClubChatHost) {

  /**
   * Runs the line as a command if it is one.
   * @return `true` when the line was a command and nothing of it is sent
   */
  suspend fun handleInput(plain: String): Boolean {
    // A null parse means the line is ordinary text and is sent as usual.
    val (command, args) = ChatCommand.running(plain) ?: return false
    val club = clubView.currentClub
    val availableCommands = ChatCommand.availableFor(club?.role, club != null)
    // A command that is unavailable is still consumed: the refusal is shown and nothing is sent.
    if (command !in availableCommands) {
      clubView.postNotice(command.restrictionMessage())
    } else {
      executeCommand(command, args)
    }
    return true
  }

  /** Who was named in a command — with the club, so roles can be compared. */
  private fun findTargetMember(
    command: ChatCommand, args: String
  ): Triple<ReadersClub.Member, ReadersClub, String>? {
    val club = clubView.currentClub ?: return null
    val details = club.memberDetails ?: emptyList()
    val members = details.map { memberEntry -> memberEntry.person }
    val target = ChatCommand.named(args, members)
    val member = target?.let { (person, _) ->
      details.firstOrNull { detail -> detail.person.id == person.id }
    }
    // A name that matches a person with no matching detail entry by id is reported as unknown,
    // just like no match at all.
    return if (target == null || member == null) {
      clubView.postNotice(
        if (args.isEmpty()) "Name a member: ${command.usage}"
        else "No member of this club is called that."
      ); null
    }
    else if (command != ChatCommand.admin && command != ChatCommand.unadmin
      && !ChatCommand.farShy(member, club)
    ) {
      // Only admin and unadmin skip the rank check; every other member command needs the user to
      // outrank the target.
      clubView.postNotice("${member.person.name} is not a member you can do that to."); null
    } else {
      // The third element is what follows the name in args; mute reads its duration from it.
      Triple(member, club, target.second)
    }
  }

  /**
   * Runs [action] with the current API; a refusal is reported in the chat
   * with the exception's message.
   */
  private suspend fun runGuarded(action: suspend (ClubApi) -> Unit) {
    // Without a club API the action is skipped silently, even after an empty notice was already
    // posted.
    val api = clubView.clubApi ?: return
    // Only ApiException is reported in the chat; any other exception propagates to the caller.
    try { action(api) }
    catch (exception: ApiException) { clubView.postNotice(exception.message) }
  }

  /** Posts an empty notice. */
  private fun sendEmptyLine() = clubView.postNotice("")

  /** Runs a parsed command. */
  private suspend fun executeCommand(command: ChatCommand, args: String) {
    when (command) {

      ChatCommand.help -> {
        sendEmptyLine()
        clubView.showHelp()
      }

      ChatCommand.me ->
        if (args.isEmpty()) { clubView.postNotice("Say what you do: ${command.usage}") }
        else { clubView.sendWords("/me $args") }

      ChatCommand.shrug -> clubView.sendWords(ChatCommand.withShrug(args))

      ChatCommand.roll ->
        ChatCommand.rolling(args).let { roll ->
          if (roll != null) clubView.sendWords(roll)
          else clubView.postNotice("Write the dice as 2d6, d20 or 3d8 (20 dice at most).")
        }

      ChatCommand.flip -> clubView.sendWords(ChatCommand.flipping())

      ChatCommand.search -> { sendEmptyLine(); clubView.openMenu() }

      ChatCommand.club -> clubView.postNotice("%$args")
      ChatCommand.leave -> { sendEmptyLine(); clubView.leaveCurrentClub() }
      ChatCommand.info -> { sendEmptyLine(); clubView.showClubInfo() }
      ChatCommand.announce ->
        if (args.isEmpty()) clubView.postNotice("Write the words: ${command.usage}")
        else clubView.sendWords("@all $args", emote = true)
      ChatCommand.poll -> { sendEmptyLine(); clubView.startPoll() }

      ChatCommand.mute -> {
        // The text after the member's name must hold the duration.
        val (member, _, rest) = findTargetMember(command, args) ?: return
        val duration = ChatCommand.muting(rest)
        if (duration == null) {
          clubView.postNotice("Mute for 24 hours or more (48, 3d), or forever."); return
        }
        sendEmptyLine()
        // Hours gives a count, and any other term leaves it null, which mutes for good. Unmute
        // passes 0 instead.
        val hours = (duration as? SubscriptionTerm.Hours)?.count // null: for good
        runGuarded { api ->
          api.setProgress(member.person.id, hours)
          clubView.postNotice(
            if (hours != null) "${member.person.name} is muted for $hours hours."
            else "${member.person.name} is muted for good."
          )
          // The club is reloaded after the change so the view shows its new state.
          clubView.switchClub(api.getCurrentClub())
        }
      }

      ChatCommand.unmute -> {
        val (member, _, _) = findTargetMember(command, args) ?: return
        sendEmptyLine()
        runGuarded { api ->
          api.setProgress(member.person.id, 0)
          clubView.postNotice("${member.person.name} can write again.")
          clubView.switchClub(api.getCurrentClub())
        }
      }

      ChatCommand.remove -> {
        val (member, _, _) = findTargetMember(command, args) ?: return
        sendEmptyLine()
        clubView.removeMember(member.person)
      }

      ChatCommand.hide -> {
        val club = clubView.currentClub ?: return
        // Only the first reference of kind "message" is used; other references in args are
        // ignored.
        val target = MessageRefParser.refsInText(clubView.currentClubMessages, args)
          .firstOrNull { found -> found.kind == "message" }
        if (target == null) {
          clubView.postNotice("Point to the message with #: ${command.usage}")
        } else if (target.club != null && target.club != club.id) {
          clubView.postNotice("That message is in another club.")
        } else {
          sendEmptyLine()
          runGuarded { api ->
            api.markRead(target.id)
            clubView.openMessage(target.id)
            clubView.postNotice("The message is hidden.")
          }
        }
      }

      ChatCommand.about -> {
        if (args.isEmpty()) { clubView.postNotice("Write it: ${command.usage}"); return }
        sendEmptyLine()
        runGuarded { api ->
          api.fetchClub(args)
          clubView.switchClub(api.getCurrentClub())
          clubView.postNotice("The club's description is changed.")
        }
      }

      ChatCommand.rules -> {
        sendEmptyLine()
        // Fetch the club again; on failure the local copy is shown
        val freshClub = clubView.clubApi?.let { api ->
          runCatching { api.getCurrentClub() }.getOrNull()
        }
        if (freshClub != null) clubView.switchClub(freshClub)
        // If the fetch failed or there is no API, the local copy is shown. With no club at all,
        // the default rules are shown.
        val show = freshClub ?: clubView.currentClub
        clubView.showPrompt(ClubCommands.rulesOrDefault(show?.rules))
      }

      ChatCommand.lend ->
        clubView.showError(args)

      ChatCommand.borrow ->
        clubView.showHint(args)

      ChatCommand.admin, ChatCommand.unadmin -> {
        val (member, _, _) = findTargetMember(command, args) ?: return
        sendEmptyLine()
        // Admin calls markUnread and unadmin calls removeBook, both with the member's id.
        runGuarded { api ->
          if (command == ChatCommand.admin) api.markUnread(member.person.id) else api.removeBook(member.person.id)
          clubView.postNotice(
            if (command == ChatCommand.admin) "${member.person.name} is an admin now."
            else "${member.person.name} is a member again."
          )
          clubView.switchClub(api.getCurrentClub())
        }
      }
    }
  }

  /** Texts about the club's rules. */
  companion object {

    /** The club's own rules, or the default, if it has none. */
    fun rulesOrDefault(rules: String?): String =
      rules?.trim()?.takeIf { it.isNotEmpty() }
        ?: "This club has no rules of its own. Every club keeps to the rules in the Rules club."

    /** By the club's name: "Rules of “Coders”". */
    fun rulesTitle(name: String): String = "Rules of “$name”"
  }
}
