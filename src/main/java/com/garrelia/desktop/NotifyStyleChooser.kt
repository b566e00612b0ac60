/*
 * Picks a notification style from one flag: true gives tray and false gives banner.
 */
package com.garrelia.desktop

object NotifyStyleChooser {
    fun chooseStyle(useTray: Boolean): NotifyStyle {
        return if (useTray) NotifyStyle.tray else NotifyStyle.banner
    }

    enum class NotifyStyle {
        tray,
        banner,
    }
}
