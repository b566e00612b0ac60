/*
 * Holds cloud sign-in state as Compose observable state, so assigning any property makes the
 * composables that read it recompose.
 */
package com.garrelia.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.garrelia.core.storage.CloudProvider
import com.garrelia.core.storage.CloudTokens

class CloudSessionState {
    var provider: CloudProvider by mutableStateOf(CloudProvider.dropbox)
    var tokens: CloudTokens? by mutableStateOf(null)
    var account: String? by mutableStateOf(null)
    var text: String by mutableStateOf("")

    /**
     * Resets tokens, account and text, but keeps the chosen provider.
     */
    fun clear() {
        tokens = null
        account = null
        text = ""
    }
}
