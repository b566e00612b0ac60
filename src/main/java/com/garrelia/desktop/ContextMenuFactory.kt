/*
 * Builds the ordered list of actions for a text-selection menu.
 */
package com.garrelia.desktop

object SelectionMenu {
    /**
     * Each optional action appears only when its flag is true; with all three false the list is
     * Highlight, AddNote, Translate, Copy, LookUp.
     */
    fun actionsFor(readAloud: Boolean, play: Boolean, explain: Boolean) =
        listOfNotNull(Action.Highlight, Action.AddNote, Action.Translate,
            if (explain) Action.Explain else null,
            if (readAloud) Action.ReadAloud else null,
            if (play) Action.Play else null,
            Action.Copy, Action.LookUp)

    enum class Action(val labelKey: String) {
        Highlight("Highlight"), AddNote("Add Note"), Translate("Translate"), Explain("Explain"),
        ReadAloud("Read Aloud from Here"), Play("Play from Here"), Copy("Copy"), LookUp("Look Up"),
    }
}
