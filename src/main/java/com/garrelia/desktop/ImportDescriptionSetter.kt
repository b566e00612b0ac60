package com.garrelia.desktop

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.FontEntry

/** Names the button so assistive technology announces what it imports. */
internal class ImportDescriptionSetter(
    private val font: FontEntry,
) : (SemanticsPropertyReceiver) -> Unit {

    /** Apply the description to this semantics entry. */
    fun applyDescription(receiver: SemanticsPropertyReceiver) {
        val arg = font.name
        // The font name fills %1$@, so a font named X is announced as "Import X" in the localized
        // form.
        receiver.contentDescription = Localizer.localize("Import %1\$@",arrayOf(arg))
    }

    /** Adapt the supplied argument to this callable object's required type. */
    override fun invoke(receiver: SemanticsPropertyReceiver) = applyDescription(receiver)
}
