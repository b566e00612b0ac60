package com.garrelia.core.readers

/** What a chat offers its slash commands. */
interface ClubChatHost {
    val currentClub: ReadersClub?
    val currentClubMessages: List<ReadersMessageRef>
    val clubApi: ClubApi?
    fun replaceDraft(text: String)
    /**
     * emote defaults to false, so callers sending plain words can leave it out.
     */
    fun sendWords(words: String, emote: Boolean = false)
    fun postNotice(words: String)
    fun leaveCurrentClub()
    fun requestRefresh()
    fun showHelp()
    fun showClubInfo()
    fun startPoll()
    fun openPerson(person: ReadersPerson)
    fun postRulesNotice(club: ReadersClub)
    fun openMessage(number: Int)
    fun suggestClubs(prefix: String)
    fun showError(words: String)
    fun showHint(words: String)
    /** Shows [club] as it now stands, after a command changed it. */
    fun switchClub(club: ReadersClub)
    /** Shows [words] to the user alone, such as the club's rules. */
    fun showPrompt(words: String)
    /** Asks to take [person] out of the current club. */
    fun removeMember(person: ReadersPerson)
    /** Opens the search of the chat's history. */
    fun openMenu()
}
