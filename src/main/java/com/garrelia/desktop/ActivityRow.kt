/*
 * Renders one reader's activity as a compact column: a level heading with support badges, a
 * progress bar, a day-count summary and an optional support line. The text helpers at the end give
 * the visible texts and also one spoken label for the whole column. Repeated draws a run of icons
 * and shortens long runs to a single icon and a count.
 */
@file:JvmName("MemberAvatarViews")

package com.garrelia.desktop

import com.garrelia.core.localization.Localizer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garrelia.core.readers.ReadersActivity
import com.garrelia.core.readers.ReadersSupport
import androidx.compose.material3.Text

private val ACCENT = Color(0xFFFF9500)

// Draws the icon count times; above four it draws a single icon followed by a "×count" label.
@Composable
internal fun Repeated(
  vector: ImageVector,
  count: Int,
  tint: Color,
  size: Dp,
) {
  // Zero or negative counts draw nothing at all.
  if (count <= 0) return
  // The test is strictly greater, so a count of 4 still draws four icons, while 7 draws one icon
  // and then "×7".
  if (count > 4) {
    Icon(
      imageVector = vector,
      contentDescription = null,
      modifier = Modifier.size(size),
      tint = tint,
    )
    // The label takes the same tint as the icon, so the pair reads as one mark.
    Text(text = "×" + count, color = tint, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold)
  } else {
    for (i in 0 until count) {
      Icon(
        imageVector = vector,
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = tint,
      )
    }
  }
}

@Composable
fun ActivityRow(activity: ReadersActivity) {
  val muted = MaterialTheme.colorScheme.onSurfaceVariant
  // listOfNotNull drops the support text when it is null, so no trailing comma appears; the level
  // and summary texts are never null.
  val accessibilityLabel =
    listOfNotNull(
      activity.getLevelText(),
      activity.getSummary(),
      activity.getSupportText(),
    ).joinToString(", ")
  // clearAndSetSemantics replaces the children's semantics, so screen readers hear only the joined
  // label and not each text, badge or bar on its own.
  Column(
    modifier = Modifier.widthIn(max = 460.dp).clearAndSetSemantics { contentDescription = accessibilityLabel },
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      Text(text = activity.getLevelText(), fontWeight = FontWeight.SemiBold)
      val level = activity.level
      // The badges get a fresh ReadersSupport that carries only this activity's level, with
      // supporter set to false.
      SupportBadges(
        support = ReadersSupport(supporter = false, level = level),
      )
    }
    LinearProgressIndicator(
      progress = { getActivityProgress(activity) },
      modifier = Modifier.fillMaxWidth(),
    )
    Text(text = activity.getSummary(), color = muted, style = MaterialTheme.typography.bodySmall)
    val supportText = activity.getSupportText()
    // The support line appears only when formattedMultiplier is present.
    if (supportText != null) {
      Text(text = supportText, color = muted, style = MaterialTheme.typography.labelSmall)
    }
  }
}

/** The reader's level, as the activity row names it. */
private fun ReadersActivity.getLevelText(): String = Localizer.localize("Level %1\$@", level)

/** The days counted so far, and how many the next level asks for. */
private fun ReadersActivity.getSummary(): String =
  if (nextLevelDays > levelDays) {
    // This branch runs when nextLevelDays is greater than levelDays. For example, level 2 with
    // nextLevelDays 30 says Level 3 comes at 30 days.
    Localizer.localize("%1\$@ days of reading. Level %2\$@ comes at %3\$@ days.", formattedDays, level + 1, nextLevelDays)
  } else {
    // When nextLevelDays is equal to or below levelDays, only the day count is shown.
    Localizer.localize("%1\$@ days of reading.", formattedDays)
  }

/** How much more each day counts while supporting; null when it counts once. */
private fun ReadersActivity.getSupportText(): String? =
  formattedMultiplier?.let { Localizer.localize("Supporting, each day counts %1\$@ times.", it) }
