/*
 * Draws a reader's support badges as one row of small icons and, when tapping is allowed, an
 * explanation dialog. SupportBadges shows nothing unless support is active. Otherwise it lays the
 * icons out in a fixed order: a verified mark for subscribers, year and month marks from
 * SupporterTimeMarks, reading-tier icons, and then level badges from BadgeLevel.distribute. Screen
 * readers hear the whole row as the single badge line from SupporterTexts, and the same line
 * titles the dialog. A local showInfo flag opens and closes that dialog.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.TextButton
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garrelia.core.readers.BadgeLevel
import com.garrelia.core.readers.ReadersSupport
import com.garrelia.core.readers.ReadingTier
import com.garrelia.core.readers.SupporterTexts
import com.garrelia.core.readers.SupporterTime
import androidx.compose.material3.Text

private val pinkAccent = Color(0xFFFF2D55)
private val accentColor = Color(0xFFFF9500)
private val goldAccent = Color(0xFFFFCC00)
private val moonBlue = Color(0xFF5856D6)

/**
 * The when has no else branch, so adding a BadgeLevel entry needs a new branch here before the
 * code compiles.
 */
private fun badgeIcon(level: BadgeLevel): ImageVector = when (level) {
    BadgeLevel.star -> Icons.Filled.Star
    BadgeLevel.moon -> Icons.Filled.DarkMode
    BadgeLevel.sun -> Icons.Filled.WbSunny
    BadgeLevel.crown -> crownIcon
}

/** Значки поддержки читателя: `verified` — для подписчика, затем отметки времени поддержки,
 * значки по уровням чтения и значки уровня ([BadgeLevel.distribute]). Без активной поддержки —
 * ничего. [large] — крупные значки, [tappable] — по нажатию открывается диалог с пояснением,
 * [donated] учитывается при подсчёте значков. */
@Composable
fun SupportBadges(
    support: ReadersSupport?,
    large: Boolean = false,
    tappable: Boolean = false,
    donated: Int? = null,
) {
    // This returns before remember is reached, so a row with inactive or null support holds no
    // dialog state.
    if (support == null || !support.isSupporterActive) return
    val line = SupporterTexts.badgeLine(support, donated)
    // The row click sets this flag, and both the outside-dismiss path and the OK button clear it.
    var showInfo by remember { mutableStateOf(false) }
    // The row only takes clicks when tappable is true. clearAndSetSemantics replaces all child
    // semantics with the badge line, which is why each icon passes a null contentDescription.
    Row(
        modifier = Modifier
            .then(if (tappable) Modifier.clickable { showInfo = true } else Modifier)
            .clearAndSetSemantics { labelSemantics(line, this) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Time marks use 14 dp rather than 15 dp in the small size, but in the large size they
        // match at 26 dp.
        val size: Dp = if (large) 26.dp else 15.dp
        if (support.supporter) {
            Icon(
                imageVector = Icons.Filled.Verified,
                contentDescription = null,
                modifier = Modifier.size(size),
                tint = pinkAccent,
            )
        }
        // Отметки времени поддержки: годы и месяцы
        SupporterTimeMarks(SupporterTexts.supporterTime(support, donated), if (large) 26.dp else 14.dp, support.monthsGrey == true)
        // Значки по уровням чтения, от старшего к младшему
        val levels = SupporterTexts.tipBadgeCounts(support, donated)
        // Reversing the entries puts the highest tier first. A tier missing from the map draws
        // zero icons.
        for (tier in ReadingTier.entries.reversed()) {
            Repeated(tier.getIcon(), levels[tier] ?: 0, accentColor, size)
        }
        // Значки уровня поддержки, отделённые небольшим отступом; луна — своим цветом
        val badges = BadgeLevel.distribute(support.level ?: 0)
        // The gap only appears when distribute yields at least one level, so a row without level
        // badges has no trailing space.
        if (badges.isNotEmpty()) Spacer(Modifier.width(3.dp))
        for (level in BadgeLevel.entries.reversed()) {
            Repeated(badgeIcon(level), badges[level] ?: 0, if (level == BadgeLevel.moon) moonBlue else goldAccent, size)
        }
    }
    // The dialog sits outside the Row, so it is not part of the row's cleared semantics or its
    // click area.
    if (showInfo) {
        AlertDialog(
            onDismissRequest = { showInfo = false },
            confirmButton = { DismissButton { showInfo = false } },
            title = { supportBadgeText(line) },
            text = { supportBadgeIcon(support, donated) },
        )
    }
}

@Composable
fun SupporterTimeMarks(time: SupporterTime, size: Dp = 14.dp, grey: Boolean = false) {
    val greyTint = MaterialTheme.colorScheme.onSurfaceVariant
    // Years are always drawn before months.
    for ((period, count) in listOf(PlanPeriod.year to time.years, PlanPeriod.month to time.months)) {
        // Above four, one mark plus a count replaces the repeated marks. For example, 7 months
        // draws one month mark followed by "×7", while 3 years draws three year marks. A count of
        // zero or less draws nothing.
        if (count > 4) {
            SupporterBadgeMark(period, size, earned = !grey)
            // In grey mode the count text takes the theme's onSurfaceVariant color. Otherwise it
            // is orange for years and pink for months.
            Text("×$count", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, color = if (grey) greyTint else if (period == PlanPeriod.year) accentColor else pinkAccent)
        } else {
            repeat(count) { SupporterBadgeMark(period, size, earned = !grey) }
        }
    }
}

/** The crown, the highest support-level badge. */
private val crownIcon: ImageVector = Icons.Filled.WorkspacePremium

/** Gives the badge row one spoken label. */
private fun labelSemantics(label: String, semantics: SemanticsPropertyReceiver) {
    // This sets only the content description, and it overrides whatever the child icons would
    // announce.
    semantics.contentDescription = label
}

/** The OK button of the badge explanation. */
@Composable
private fun DismissButton(dismiss: () -> Unit) {
    // The caller's dismiss lambda runs on click, and the label comes from Localizer using the "OK"
    // key.
    TextButton(onClick = dismiss) {
        Text(Localizer.localize("OK"))
    }
}
