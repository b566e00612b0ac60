package com.garrelia.core.readers

import com.garrelia.core.localization.Localizer

/**
 * The wording shown when a device code has moved to another device, worded
 * by how many moves a month the code allows.
 */
object DeviceMoveMessages {
    /** The code moved to another device; [maxMoves] is the number of moves allowed a month. */
    fun deviceMoveMessage(maxMoves: Int, mac: Boolean): String =
        when {
            // Zero or a negative count means no moves are allowed, so this wording gives no way to
            // bring the code back.
            maxMoves <= 0 ->
                if (mac) Localizer.localize("The code that unlocked this computer was used on another device, so it moved there.")
                else Localizer.localize("The code that unlocked this device was used on another device, so it moved there.")
            // A single move gets its own sentence instead of the numbered form, so the text never
            // reads "up to 1 moves".
            maxMoves == 1 ->
                if (mac) Localizer.localize("The code that unlocked this computer was used on another device, so it moved there. Type it here again to bring it back (one move a month), or sign in and type it: redeemed with an account, it is yours on every device and never moves again.")
                else Localizer.localize("The code that unlocked this device was used on another device, so it moved there. Type it here again to bring it back (one move a month), or sign in and type it: redeemed with an account, it is yours on every device and never moves again.")
            else ->
                // %1$@ is the number of moves allowed a month.
                if (mac) Localizer.localize("The code that unlocked this computer was used on another device, so it moved there. Type it here again to bring it back (up to %1\$@ moves a month), or sign in and type it: redeemed with an account, it is yours on every device and never moves again.", maxMoves)
                else Localizer.localize("The code that unlocked this device was used on another device, so it moved there. Type it here again to bring it back (up to %1\$@ moves a month), or sign in and type it: redeemed with an account, it is yours on every device and never moves again.", maxMoves)
        }

    /**
     * The "never signed in" wording, naming how many moves a month a code
     * redeemed without an account allows.
     */
    fun unboundMoveNotice(maxMoves: Int): String =
        when {
            // As above, zero or less means no moves, so the code stays on the device where it was
            // typed.
            maxMoves <= 0 ->
                Localizer.localize("Redeemed without an account, a code stays with the device it was typed on. Kept with an account, it is yours on every device.")
            // A single move is spelled out as "once a month" instead of the numbered form.
            maxMoves == 1 ->
                Localizer.localize("Redeemed without an account, a code can be typed again on a new device: it moves there, once a month at most. Kept with an account, it is yours on every device.")
            else ->
                // %1$@ is the number of times a month.
                Localizer.localize("Redeemed without an account, a code can be typed again on a new device: it moves there, up to %1\$@ times a month. Kept with an account, it is yours on every device.", maxMoves)
        }
}
