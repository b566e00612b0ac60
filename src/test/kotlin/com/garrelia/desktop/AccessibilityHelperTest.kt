/*
 * Checks that the label of the learn action is the localized text for what its toggle will do
 * next.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import kotlin.test.Test
import kotlin.test.assertEquals

/** The spoken actions [AccessibilityHelper] builds. */
class AccessibilityHelperTest {
    @Test
    fun `the learn action names what its toggle will do`() {
        // The label is compared through Localizer, so the test holds in any language the localizer
        // serves.
        assertEquals(Localizer.localize("Mark Learnt"), AccessibilityHelper.createLearnAction(true) {}.label)
        assertEquals(Localizer.localize("Mark To Learn"), AccessibilityHelper.createLearnAction(false) {}.label)
    }
}
