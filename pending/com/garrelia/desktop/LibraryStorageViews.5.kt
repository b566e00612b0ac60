package com.garrelia.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.client.CertificatePinStore
import com.garrelia.core.localization.Localizer
import com.garrelia.core.store.CacheStore
import androidx.compose.material3.Text as TextLabel

object LibraryStorageViews {

    // --- Library order ---------------------------------------------------------------------

    @Composable
    fun libraryOrderSection() {
        val app = LocalAppState.current
        // Read but never used; the read only ties this section to retryCount.
        @Suppress("UNUSED_VARIABLE") val retryTick = app.retryCount
        val libraries = LibraryActions.listAllLibraries(app)
        // With zero or one library there is nothing to reorder, so the whole section, header
        // included, is left out.
        if (libraries.size <= 1) return

        settingsHeader(Localizer.localize("Order of Libraries"))
        libraries.forEachIndexed { index, library ->
            Row(
                modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextLabel(LibraryActions.libraryDisplayName(app, library), modifier = Modifier.weight(1f))
                // The first row cannot move up and the last cannot move down, so every move keeps
                // the index in range.
                val canUp = index > 0
                TextButton(
                    onClick = remember(app, index) { { NavigationActions.movePageBackward(app, index) } },
                    enabled = canUp
                ) {
                    Text(AppStrings.moveUpLabel())
                }
                val canDown = index < libraries.size - 1
                TextButton(
                    onClick = remember(app, index) { { NavigationActions.movePageForward(app, index) } },
                    enabled = canDown
                ) {
                    Text(AppStrings.moveDownLabel())
                }
            }
        }
        settingsFooter(Localizer.localize("Move a library up or down. The sidebar and the search follow this order."))
    }

    // --- Security --------------------------------------------------------------------------

    @Composable
    fun securitySection() {
        val app = LocalAppState.current
        val pins = CertificatePinStore.instance
        val account = app.currentAccount
        val host = pins.extractHost(account?.server ?: "")
        val refreshCounter = remember { mutableIntStateOf(0) }
        // Reading intValue subscribes this section to the counter handed to requestRefresh, so a
        // change reruns the pin lookup below.
        @Suppress("UNUSED_VARIABLE") val counter = refreshCounter.intValue
        // An empty host, as when there is no account, counts as not pinned without asking the
        // store.
        val pinned = if (host.isNotEmpty()) CertificatePinStore.instance.getFingerprint(host) != null else false

        settingsHeader(Localizer.localize("Security"))
        Row(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextLabel(Localizer.localize("TLS"), modifier = Modifier.weight(1f))
            val statusText = if (pinned) Localizer.localize("Pinned certificate") else Localizer.localize("System default")
            TextLabel(statusText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Keyed on host so that switching accounts resets the pin for the new server.
        val onReset = remember(host) { { SyncActions.requestRefresh(host, refreshCounter) } }
        // Reset is offered only while a pin exists for the current host.
        TextButton(onClick = onReset, enabled = pinned) {
            Text(AppStrings.resetPinLabel())
        }
    }

    // --- Storage ---------------------------------------------------------------------------

    private val cacheCategories: List<CacheStore.CacheCategory> = emptyList()

    fun createLibraryStore(app: AppState): CacheStore {
        val cacheDir = AppDirs.dataDir
        val defaultsDir = AppDirs.stateDir
        return CacheStore(
            fileProvider = { category -> getCategoryFiles(app, defaultsDir, cacheDir, category) },
            categories = cacheCategories
        )
    }

}
