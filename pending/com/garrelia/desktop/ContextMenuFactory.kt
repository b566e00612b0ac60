package com.garrelia.desktop

object ContextMenuFactory {
    /**
     * Fixed order, with Explain, ReadAloud and Play listed only when their flags are true, always
     * between Translate and Copy.
     */
    fun buildMenu(readAloud: Boolean, play: Boolean, explain: Boolean) =
        listOfNotNull(MenuAction.Highlight, MenuAction.AddNote, MenuAction.Translate,
            if (explain) MenuAction.Explain else null,
            if (readAloud) MenuAction.ReadAloud else null,
            if (play) MenuAction.Play else null,
            MenuAction.Copy, MenuAction.LookUp)

    enum class MenuAction(val title: String) {
        Highlight("Highlight"), AddNote("Add Note"), Translate("Translate"), Explain("Explain"),
        ReadAloud("Read Aloud from Here"), Play("Play from Here"), Copy("Copy"), LookUp("Look Up"),
    }
}
