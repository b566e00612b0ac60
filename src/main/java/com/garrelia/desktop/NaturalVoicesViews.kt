/*
 * Lists every voice pack in the catalog with its current state and one action, reading fetch
 * progress and installed state from the app's voices center. Both of the center's flows are
 * collected, so the rows recompose as a fetch advances and when a voice is added or removed. When
 * a fetch ends with the voice kept, a setup coroutine starts in this composable's remembered
 * scope. voicePackTitle builds each row's name from the catalog's voices.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.voices.NaturalVoicePack
import com.garrelia.core.voices.VoiceCatalog
import kotlinx.coroutines.launch
import androidx.compose.material3.Text

/**
 * Settings › Read Aloud: the natural voices this computer can fetch, each got, stopped or removed
 * here. Once a voice is here, a sample of it is played, so the reader hears that it works.
 */
@Composable
internal fun ReadAloudSettingsSection() {
    val app = LocalAppState.current
    val center = app.voicesCenter
    val fetching by center.fetchProgressFlow.collectAsState()
    // Read so that the rows follow voices fetched and removed.
    val revision by center.revisionFlow.collectAsState()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(Localizer.localize("Read Aloud"), style = MaterialTheme.typography.titleMedium)
        Text(
            Localizer.localize("Without a natural voice, the computer's own voice reads. Natural voices are fetched once and then read on this computer, with nothing sent anywhere."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        for (pack in VoiceCatalog.models) {
            // This bare read sits inside the loop so that each row's isInstalled check below runs
            // again when revision changes; the value itself is not used.
            revision
            // Progress is keyed by engine, so packs that share an engine share one entry; it is
            // null when no fetch has been recorded for that engine.
            val progress = fetching[pack.engine]
            val here = center.isInstalled(pack)
            // A finished fetch no longer counts as running; if it recorded a problem, that problem
            // is still shown as the note.
            val running = progress != null && !progress.finished
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(voicePackTitle(pack))
                    val note = when {
                        // The fraction is rounded to a whole percent, so 0.374 shows as 37.
                        // Running already implies that progress is non-null.
                        running -> Localizer.localize("Getting the voices… %1\$@%", Math.round(progress!!.fraction * 100))
                        // The problem is checked before here, so it is shown even for a voice that
                        // is already installed.
                        progress?.problem != null -> progress.problem
                        // The size note below uses integer division, so 48,500,000 bytes reads
                        // "About 48 MB", and anything under a million bytes reads 0.
                        here -> Localizer.localize("On this computer")
                        else -> Localizer.localize("About %1\$@ MB", pack.firstSourceBytes() / 1_000_000)
                    }
                    Text(
                        note.orEmpty(),
                        color = if (progress?.problem != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (running) LinearProgressIndicator(progress = { progress!!.fraction.toFloat() }, modifier = Modifier.fillMaxWidth())
                }
                when {
                    // While a fetch runs, Stop is the only action, so Remove and Get never appear
                    // during a fetch.
                    running -> TextButton(onClick = { center.markDone(pack) }, content = NaturalVoicesViewsSingletons.stopLambda)
                    here -> TextButton(onClick = { center.deleteVoice(pack) }, content = NaturalVoicesViewsSingletons.removeLambda)
                    else -> TextButton(onClick = {
                        center.fetch(pack) { kept ->
                            // A voice just fetched says something, so it is heard to work.
                            if (kept) scope.launch { VoiceSetupCoroutine(center, pack).runSuspend(this) }
                        }
                    }) {
                        NaturalVoicesViewsSingletons.downloadIconLambda()
                        Text(" " + Localizer.localize("Get"))
                    }
                }
            }
        }
    }
}

/** A voice pack as the list names it: its engine and the languages it reads. */
private fun voicePackTitle(pack: NaturalVoicePack): String {
    // Languages are counted once each, so voices in en, en and de give 2.
    val languages = VoiceCatalog.voices.filter { it.engine == pack.engine }.map { it.language }.distinct()
    // The engine name is lowercased and its first letter raised, so a name ABC shows as "Abc".
    return Localizer.localize("%1\$@ (%2\$@ languages)", pack.engine.name.lowercase().replaceFirstChar { it.uppercase() }, languages.size)
}
