/*
 * Supplies ready-made composable lambdas for the profile screens to pass into RowScope content
 * slots, such as Material 3 button content. Each lambda looks up its text through
 * Localizer.localize when it composes.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/** Shared composable content lambdas used by the profile screens. */
public object ProfileComposables {

    public val okLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("OK"))
    }

    /**
     * The icon has a null content description because the localized text beside it carries the
     * meaning, and the 6 dp spacer separates icon and text.
     */
    public val signUpContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.PersonAdd, null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text(Localizer.localize("Sign Up"))
    }

    public val choosePhotoLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Choose a Photo\u2026"))
    }

    /**
     * The theme's error color sets this label apart from the neutral ones.
     */
    public val removeIconLabel: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Remove Icon"), color = MaterialTheme.colorScheme.error)
    }

    /**
     * Same icon, spacer and text layout as signUpContent, with an 18 dp icon instead of 20 dp.
     */
    public val editProfileContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Edit, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(Localizer.localize("Edit Profile & Settings"))
    }
}
