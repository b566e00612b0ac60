/*
 * Renders the signed-in reader's profile as one scrolling column. It shows a header with avatar,
 * name, support badges, optional tagline, email and place, then an optional activity row, an edit
 * button and the loans section. The user and support data come from the object supplied by
 * LocalAppState. Navigation away goes through the actions object from LocalActions. The support
 * tier and badge use whichever donation amount is higher, the locally held one or the one on the
 * user.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.readers.LocationFormatter
import com.garrelia.core.readers.ReadersSupport
import androidx.compose.material3.Text

private val accentColor = Color(0xFF5856D6)

/** Profile screen of the signed-in reader; shows nothing while no user is known. */
@Composable
fun MyProfile() {
    val appTheme = LocalAppState.current
    val profileState = appTheme.getNavigationState()
    val leaveProfile = LocalActions.current
    // Shared tint for the email, the place icon and the place text, so the secondary details read
    // as one muted group.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // Returning here emits no layout at all, so the scroll state below is only remembered once a
    // user exists.
    val user = profileState.user ?: return
    // The scroll modifier comes before the padding, so the 24dp inset scrolls along with the
    // content instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .widthIn(max = 640.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            ReaderAvatar(
                id = user.id,
                name = user.name,
                icon = user.icon,
                size = 60.dp,
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ReaderName(
                        name = user.name,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )

                    // The larger of the locally known donation and the one stored on the user
                    val myDonations = appTheme.support.ownSupport?.donated ?: 0
                    // A missing value on either side counts as 0. For example, 5 held locally and
                    // 3 on the user gives 5, and nothing on both sides gives 0.
                    val effectiveSupport = maxOf(myDonations, user.support?.donated ?: 0)
                    SupportBadges(
                        support = ReadersSupport.buildFromUser(user, appTheme.featureLimits.customizesAllThemes, effectiveSupport),
                        tappable = true,
                        donated = effectiveSupport,
                    )
                }

                // Both null and empty taglines are skipped, but a whitespace-only tagline still
                // renders.
                user.tagline?.takeIf { it.isNotEmpty() }?.let {
                    Text(text = it)
                }

                Text(text = user.email, color = muted)

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.LocationOn,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = muted,
                    )
                    Text(
                        text = LocationFormatter.describePlace(user) { code -> regionToCountryName(code) },
                        color = muted,
                    )
                }
            }
        }

        user.activity?.let { activity ->
            ActivityRow(activity)
        }

        TextButton(
            onClick = { leaveProfile.addItem(DesktopScreen.EditProfile) },
            content = ProfileComposables.editProfileContent,
        )

        // The loans section sits inside the same scrolling column, so it scrolls together with the
        // profile details.
        LoansSection()
    }
}
