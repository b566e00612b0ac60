package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer.localize as translate
import com.garrelia.core.model.BookRecord
import com.garrelia.core.reader.ReaderTheme
import com.garrelia.core.reader.ReadingSettings
import com.garrelia.core.reader.ThemeMode
import androidx.compose.material3.Text as ReaderText

private fun applyTheme(
    state: AppState,
    record: BookRecord,
    theme: ReaderTheme,
) {
    // Only non-bundled themes are registered before the book's settings are updated.
    if (!theme.isBundled()) {
        registerTheme(state, theme)
    }
    updateBookSettings(state, record) { withFontFace(theme, it) }
}

private fun darkThemeNote(): String = translate("A theme\u2019s own dark look comes with supporting the app.")

@Composable
private fun themePreview(
    state: AppState,
    settings: ReadingSettings,
    text: String,
    dark: Boolean,
    systemDark: Boolean,
) {
    // The mode is forced from `dark`, overriding the saved mode, so the same settings can preview
    // either look.
    val pageStyle =
        rememberPageStyle(
            settings.copy(
                theme =
                    if (dark) {
                        ThemeMode
                            .dark
                    } else {
                        ThemeMode.light
                    },
            ),
            systemDark,
        )
    val theme = settings.currentTheme()
    // The result is discarded; the call is kept only for its read of the theme revision, so don't
    // remove it as unused.
    state.themeRevision()
    val image =
        if (settings.hasBackgroundImage(theme, dark)) {
            // The dark image file is chosen only when previewing dark and the theme uses a dark
            // image; otherwise the light file is used. A missing file yields no image instead of
            // failing.
            themeImageFile(theme, dark && settings.usesDarkImage(theme)).takeIf { it.exists() }?.let { loadImage(it) }
        } else {
            null
        }
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("themes-preview")
                .clip(RoundedCornerShape(14.dp))
                .background(pageStyle.background())
                .themeImage(
                    image,
                    opacity = settings.imageSettings(theme, dark).opacity(),
                ).border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(14.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Capped at four lines with an ellipsis; justify drives both alignment and the text's own
        // flag.
        ReaderText(
            text = text,
            style = pageStyle.textStyle(),
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
            textAlign = if (pageStyle.justify()) TextAlign.Justify else TextAlign.Start,
            justify = pageStyle.justify(),
        )
    }
}
