/*
 * Shows the running count of loaded books as a localized status.
 */
package com.garrelia.desktop

import com.garrelia.core.localization.Localizer

internal suspend fun LibraryController.loadingStatusUpdate(count: Int) {
    statusMessage = Localizer.localize("Loading library… %1\$@ books", count)
}
