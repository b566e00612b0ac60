/*
 * Renders the icon section of a Readers profile, with one supporter check deciding which photo
 * controls appear. The supporter flag shows either the choose-photo button or the tappable promo,
 * never both. The remove button depends only on whether the user already has an icon. The photo
 * actions and the gallery row all get the same coroutine scope and readers session.
 */
package com.garrelia.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.AvatarGenerator
import com.garrelia.core.readers.ReadersUser
import androidx.compose.material3.Text

private val OrangeAccent = Color(0xFFFF9500)

/**
 * The Readers-icon picker: a "Your Icon" heading, a live [ReaderAvatar] preview beside the photo
 * controls, a promo for non-supporters, the icon gallery and a short caption.
 */
@Composable
fun ReadersIconPicker(user: ReadersUser) {
    val appState = LocalAppState.current
    val session = appState.readersSession
    val nav = LocalActions.current
    // The remembered scope survives recompositions and is cancelled when the picker leaves the
    // composition. It is the single scope handed to choosePhoto, removePhoto and iconPickerRow.
    val scope = rememberCoroutineScope()

    // Read once from the theme so the promo text, the gallery row and the caption share one
    // secondary color.
    val promoColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Combines the user with the app's customizesAllThemes limit. True shows the choose-photo
    // button; false shows the promo instead.
    val supporter = AvatarGenerator.hasSupportAccess(user, appState.featureLimits.customizesAllThemes)

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The section heading.
        Text(
            text = Localizer.localize("Your Icon", *emptyArray()),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )

        // The live preview beside the photo controls.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The preview draws from the same user passed in, so it shows whatever icon that user
            // value holds at this composition.
            ReaderAvatar(id = user.id, name = user.name, icon = user.icon, size = 56.dp)
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                if (supporter) {
                    TextButton(onClick = { choosePhoto(scope, session) }) {
                        ProfileComposables.choosePhotoLabel(this)
                    }
                }
                // This check ignores supporter status. A non-supporter who already has an icon
                // still sees the remove button, and it is the only button shown.
                if (user.icon != null) {
                    TextButton(onClick = { removePhoto(scope, session) }) {
                        ProfileComposables.removeIconLabel(this)
                    }
                }
            }
        }

        // For non-supporters, a tappable promo explaining why photos are for supporters.
        if (!supporter) {
            // Padding comes after clickable in the chain, so the vertical padding is part of the
            // tap target that navigates to the Support screen.
            Column(
                modifier = Modifier.clickable { nav.navigate(AppAction.Support) }.padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = Localizer.localize("Choose a Photo", *emptyArray()),
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = Localizer.localize("Photos need disk space on our server, so a photo as your icon is for supporters. The emoji below are free for everyone. Please support Calibre Reader.", *emptyArray()),
                    color = promoColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // The picker grid.
        FlowRow(
            modifier = Modifier.widthIn(max = 460.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The grid's widthIn cap of 460 dp sets where the gallery items wrap to a new line.
            iconPickerRow(promoColor, scope, session)
        }

        // This caption is shown in every case, whatever the supporter flag or icon state.
        Text(
            text = Localizer.localize("Shown with your name to friends and readers nearby.", *emptyArray()),
            color = promoColor,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
