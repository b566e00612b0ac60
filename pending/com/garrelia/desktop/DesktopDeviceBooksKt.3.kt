package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.garrelia.core.localization.Localizer

/**
 * Shows the link only once the markup cache has loaded; until then it draws nothing.
 */
@Composable
fun SentToDevicesLink() {
  val t = LocalAppTheme.current
  val state = LocalAppState.current
  // Starts the load if needed; the check below returns early when loading has not yet finished.
  t.markupCache.ensureLoaded()
  if (!t.markupCache.isLoaded) return
  TextButton({ state.current.openDeviceBooks() }) { Text(R.sentToMyDevices) }
}

/** Settings for books sent from the user's other devices: a switch that
 *  takes them in at once, a link, and a note on how long they wait. */
@Composable
fun DeviceBookChoices() {
  val t = LocalAppTheme.current
  val state = LocalAppState.current
  t.markupCache.ensureLoaded()
  // Read before the loaded check, but used only after it passes, so an unloaded value is never
  // shown.
  val sync = t.markupCache.value
  if (!t.markupCache.isLoaded) return
  Text(Localizer.localize("Send to My Other Device"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
  Row(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(Localizer.localize("Take Books from My Devices at Once"), Modifier.weight(1f))
    // The checked state comes from isAvailable, while toggling calls setSyncEnabled.
    Switch(
      checked = sync.isAvailable,
      onCheckedChange = { sync.setSyncEnabled(it) },
      modifier = Modifier.semantics(properties = ::applyTakeAllDescription),
    )
  }
  TextButton({ state.current.openDeviceLibrary() }) { Text(R.sentToMyDevicesNote) }
  // The %1$@ placeholder is filled with sync.maxBooks.
  Text(
    Localizer.localize("A book sent from another of your devices comes into Imported Files while Calibre Reader is open here; off, it waits there for Take Now (%1\$@ hours at most).", sync.maxBooks),
    color = mutedColor(),
    style = MaterialTheme.typography.bodySmall,
  )
}
