/*
 * Supplies ready-made composable lambdas for the theme and look controls: localized text labels,
 * 18 dp outlined icons, and two text buttons whose clicks clear a field of ReaderState. Each val
 * wraps a private render function, so callers hand the val to a slot and the function runs only
 * when Compose invokes that slot. Labels with a RowScope receiver fit Material 3 button content
 * slots, while plain lambdas suit label, icon and dialog slots. The two buttons nest other vals of
 * this object as their content, and their click handlers are the only code here that writes state.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Shared composable lambdas used by the theme and look controls.
object ThemeLookControlsComposables {

    /**
     * Holding each lambda in a val gives every call site one shared instance instead of a new
     * lambda on each recomposition; the RowScope receiver matches the content parameter of
     * Material 3 buttons such as TextButton.
     */
    val useText: @Composable RowScope.() -> Unit = { renderUseButton() }
    val cancelText: @Composable RowScope.() -> Unit = { renderCancelButton() }
    val hexText: @Composable () -> Unit = { renderHexLabel() }
    val manageFontsText: @Composable () -> Unit = { renderManageFontsLabel() }
    val checkIcon: @Composable () -> Unit = { renderCheckIcon() }
    val downloadIcon: @Composable () -> Unit = { renderDownloadIcon() }
    val checkIcon2: @Composable () -> Unit = { renderCheckIcon2() }
    val checkIcon3: @Composable () -> Unit = { renderCheckIcon3() }
    val arrowIcon: @Composable () -> Unit = { renderArrowIcon() }
    val mainFontText: @Composable () -> Unit = { renderMainFontLabel() }
    val checkIcon4: @Composable () -> Unit = { renderCheckIcon4() }
    val checkIcon5: @Composable () -> Unit = { renderCheckIcon5() }
    val checkIcon6: @Composable () -> Unit = { renderCheckIcon6() }
    val downloadIcon2: @Composable () -> Unit = { renderDownloadIcon2() }
    val loadThemesText: @Composable () -> Unit = { renderLoadThemesLabel() }
    val loadSettingsText: @Composable () -> Unit = { renderLoadSettingsLabel() }
    val arrowIcon2: @Composable () -> Unit = { renderArrowIcon2() }
    val saveCurrentText: @Composable RowScope.() -> Unit = { renderSaveCurrentLabel() }
    val shareText: @Composable RowScope.() -> Unit = { renderShareLabel() }
    val openThemesText: @Composable () -> Unit = { renderOpenThemesLabel() }
    val deleteText: @Composable () -> Unit = { renderDeleteButton() }

    val arrowIcon3: @Composable () -> Unit = { renderArrowIcon3() }
    val cancelText2: @Composable RowScope.() -> Unit = { renderCancelButton2() }
    val loadText: @Composable RowScope.() -> Unit = { renderLoadLabel() }
    /**
     * Private because only renderRememberButton uses it, as TextButton content; it reads Cancel
     * like cancelText and cancelText2 but is a separate instance.
     */
    private val cancelText3: @Composable RowScope.() -> Unit = { renderCancelButton3() }
    val rememberButton: @Composable () -> Unit = { renderRememberButton() }
    val overwriteWarningText: @Composable () -> Unit = { renderOverwriteWarning() }
    /**
     * Private because only renderShareErrorButton uses it, as the label of its TextButton.
     */
    private val okText: @Composable RowScope.() -> Unit = { renderOkLabel() }
    val shareErrorButton: @Composable () -> Unit = { renderShareErrorButton() }
    val couldNotShareText: @Composable () -> Unit = { renderCouldNotShareLabel() }

    @Composable
    private fun RowScope.renderUseButton() {
        // The English literal is the argument to Localizer.localize, and the lookup runs on every
        // composition of this label, so editing the wording changes what is looked up, not only
        // what is shown.
        Text(Localizer.localize("Use"))
    }

    @Composable
    private fun RowScope.renderCancelButton() {
        Text(Localizer.localize("Cancel"))
    }

    @Composable
    private fun renderHexLabel() {
        Text(Localizer.localize("Hex"))
    }

    @Composable
    private fun renderManageFontsLabel() {
        Text(Localizer.localize("Manage Fonts"))
    }

    @Composable
    private fun renderCheckIcon() {
        // A null content description gives the icon no spoken label for accessibility services;
        // every icon here uses the same 18 dp size, so changing one alone makes it differ from the
        // rest.
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
    }

    @Composable
    private fun renderDownloadIcon() {
        Icon(Icons.Outlined.Download, null, Modifier.size(18.dp))
    }

    @Composable
    private fun renderCheckIcon2() {
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
    }

    @Composable
    private fun renderCheckIcon3() {
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
    }

    @Composable
    private fun renderArrowIcon() {
        // The auto-mirrored arrow flips horizontally in right-to-left layouts, so it points toward
        // the end of the reading direction.
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp))
    }

    @Composable
    private fun renderMainFontLabel() {
        Text(Localizer.localize("As the Main Font"))
    }

    @Composable
    private fun renderCheckIcon4() {
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
    }

    @Composable
    private fun renderCheckIcon5() {
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
    }

    @Composable
    private fun renderCheckIcon6() {
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
    }

    @Composable
    private fun renderDownloadIcon2() {
        Icon(Icons.Outlined.Download, null, Modifier.size(18.dp))
    }

    @Composable
    private fun renderLoadThemesLabel() {
        Text(Localizer.localize("Load a Themes File…"))
    }

    @Composable
    private fun renderLoadSettingsLabel() {
        Text(Localizer.localize("Load Saved Settings"))
    }

    @Composable
    private fun renderArrowIcon2() {
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp))
    }

    @Composable
    private fun RowScope.renderSaveCurrentLabel() {
        Text(Localizer.localize("Save Current…"))
    }

    @Composable
    private fun RowScope.renderShareLabel() {
        Text(Localizer.localize("Share…"))
    }

    @Composable
    private fun renderOpenThemesLabel() {
        Text(Localizer.localize("Open a Themes File…"))
    }

    @Composable
    private fun renderDeleteButton() {
        // The colour is read from the current MaterialTheme's error role, so it follows whichever
        // colour scheme is active rather than a fixed value.
        Text(Localizer.localize("Delete"), color = MaterialTheme.colorScheme.error)
    }

    @Composable
    private fun renderArrowIcon3() {
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(18.dp))
    }

    @Composable
    private fun RowScope.renderCancelButton2() {
        Text(Localizer.localize("Cancel"))
    }

    @Composable
    private fun RowScope.renderLoadLabel() {
        Text(Localizer.localize("Load"))
    }

    @Composable
    private fun RowScope.renderCancelButton3() {
        Text(Localizer.localize("Cancel"))
    }

    @Composable
    private fun renderRememberButton() {
        // The content is the private cancelText3 lambda, so this button reads Cancel even though
        // its val is named rememberButton; a click runs resetThemeAction.
        TextButton(onClick = ::resetThemeAction, content = cancelText3)
    }

    private fun resetThemeAction() {
        // Setting ReaderState.page to null is the click's only effect in this object; what a null
        // page leads to depends on the code that reads ReaderState.
        ReaderState.page = null
    }

    @Composable
    private fun renderOverwriteWarning() {
        // The whole paragraph is one argument to Localizer.localize, so any edit to its wording,
        // even punctuation, changes the lookup for all of it.
        Text(
            Localizer.localize("All this theme's settings are overwritten: its colours (and the picture behind the words, for one of your own), font, size, spacing and margins. You can still change each of them after. Your other themes stay as they are."),
        )
    }

    @Composable
    private fun RowScope.renderOkLabel() {
        Text(Localizer.localize("OK"))
    }

    @Composable
    private fun renderShareErrorButton() {
        // Shows the private okText label; pressing it runs clearShareError.
        TextButton(onClick = ::clearShareError, content = okText)
    }

    private fun clearShareError() {
        // This object only ever clears ReaderState.text and never gives it a non-null value.
        ReaderState.text = null
    }

    @Composable
    private fun renderCouldNotShareLabel() {
        // A plain lambda without a RowScope receiver, so it fits slots typed () -> Unit rather
        // than button content.
        Text(Localizer.localize("Could Not Share"))
    }
}
