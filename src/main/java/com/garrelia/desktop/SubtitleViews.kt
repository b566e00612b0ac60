/*
 * Draws subtitles over a playing film and offers the dialog that picks, times and styles them.
 * SubtitleWords measures its box with BoxWithConstraints, works out how tall the fitted picture is
 * from the aspect ratio, and places styled words relative to that picture rather than the box.
 * SubtitlesDialog switches between panels by a single string state: the source list opens the
 * timing and look panels, and the look panel opens the font panel. Every choice goes straight to
 * the SubtitleController, and the dialog reads its current values back to tick rows.
 * SubtitleFonts, SubtitleChoiceRow and resolveFontFamily build those ticked rows and their font
 * samples.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.media.FontSelector
import com.garrelia.core.media.SubtitleSample
import com.garrelia.core.reader.ReaderFontFamily
import com.garrelia.core.media.SubtitleStyle
import com.garrelia.core.media.SubtitleTiming
import java.awt.FileDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material3.Text

/** The font family [font] names: one of the app's families (fetched, else installed), or a font the reader added. */
fun resolveFontFamily(appState: AppState, font: FontSelector): FontFamily? = when (font) {
    is FontSelector.Family -> resolveFamily(appState, font.family)
        ?: font.family.webFontName?.let(appState.bookmarkStore::getFontFamily)
    is FontSelector.Own -> appState.bookmarkStore.getFontFamily(font.name)
}

/** A `#RRGGBB` colour at [alpha]; black when it cannot be read. */
private fun subtitleColor(hex: String, alpha: Double): Color {
    // The hex digits after an optional "#" are read as one number, and anything unreadable becomes
    // 0, which is black; for example "#336699" gives 0x336699.
    val rgb = hex.removePrefix("#").toLongOrNull(16) ?: 0L
    // ORing in 0xFF000000 makes the colour opaque before copy replaces its alpha with the argument
    // clamped to 0..1, so 0.4 stays 0.4 and 1.4 becomes 1.
    return Color(0xFF000000 or rgb).copy(alpha = alpha.toFloat().coerceIn(0f, 1f))
}

/**
 * The subtitle [text] drawn over a film in [style]. [ar] is the film's width over its height: the
 * words are sized and placed on the picture as it is fitted into this box, not on the black bars.
 */
@Composable
fun SubtitleWords(text: String?, style: SubtitleStyle, ar: Float?, font: FontFamily?) {
    // Null, empty or whitespace-only text draws nothing at all, so no empty background box
    // appears.
    if (text.isNullOrBlank()) return
    // maxWidth and maxHeight are in dp, and their plain .value numbers are used for all the
    // arithmetic below.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The picture fills the width unless that makes it taller than the box.
        val pictureHeight = if (ar != null && ar > 0f) minOf(maxHeight.value, maxWidth.value / ar) else maxHeight.value
        // Example: a 1000 × 800 box and ar = 16/9 give 1000 / 1.78 ≈ 562.5 for the picture, so
        // each bar is (800 − 562.5) / 2 ≈ 118.75. A null or non-positive ar makes the picture fill
        // the height, and the bars are then 0.
        val bars = (maxHeight.value - pictureHeight) / 2
        // The size is 5% of the picture height times style.size, with a floor of 8: 562.5 × 0.05 ×
        // 1.0 ≈ 28 sp.
        val fontSize = (pictureHeight * 0.05f * style.size.toFloat()).coerceAtLeast(8f)
        // The distance from the anchored edge is the bar plus a fraction of the picture: offset
        // 0.05 gives 118.75 + 28.1 ≈ 147 dp, so the words sit on the picture and not on the bar.
        val edge = bars + pictureHeight * style.offset.toFloat()
        val base = TextStyle(
            fontFamily = font,
            fontSize = fontSize.sp,
            fontWeight = if (style.bold) FontWeight.Bold else FontWeight.Normal,
            letterSpacing = style.spacing.toFloat().em,
            textAlign = TextAlign.Center,
            shadow = when {
                // A glow wins over the drop shadow. It is an unshifted shadow in the text colour
                // at alpha glow, with a blur radius of fontSize × glow × 2; glow 0.5 at 28 sp
                // blurs by 28.
                style.glow > 0 -> Shadow(subtitleColor(style.textColor, style.glow), Offset.Zero, fontSize * style.glow.toFloat() * 2)
                // The drop shadow is fixed: 60% black, shifted 2 px right and down, blurred by 4.
                style.shadow -> Shadow(Color.Black.copy(alpha = 0.6f), Offset(2f, 2f), 4f)
                else -> null
            },
        )
        // Only the top position anchors to the top; every other value anchors to the bottom.
        val place = if (style.position == SubtitleStyle.VerticalPosition.top) Alignment.TopCenter else Alignment.BottomCenter
        // A box value above 0 draws a rounded background in boxColor, with box as its alpha, and
        // pads the words inside it.
        val boxed = if (style.box > 0) {
            Modifier.background(subtitleColor(style.boxColor, style.box), RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 2.dp)
        } else {
            Modifier
        }
        // The edge padding goes only on the side the words are anchored to. The band shape fills
        // the width before the background is applied, so the band runs across the box inside the
        // 24 dp side margins.
        Box(
            Modifier.align(place)
                .padding(top = if (place == Alignment.TopCenter) edge.dp else 0.dp, bottom = if (place == Alignment.BottomCenter) edge.dp else 0.dp)
                .padding(horizontal = 24.dp)
                .then(if (style.boxShape == SubtitleStyle.BoxShape.band) Modifier.fillMaxWidth() else Modifier)
                .then(boxed),
            contentAlignment = Alignment.Center,
        ) {
            // The outline is the same words stroked underneath the filled ones.
            if (style.outline > 0) {
                // The stroked copy is drawn first, in outlineColor at full opacity, with a stroke
                // width of fontSize × outline × 2. Its shadow is removed so the glow or drop
                // shadow comes only from the filled words.
                Text(
                    text,
                    color = subtitleColor(style.outlineColor, 1.0),
                    style = base.copy(drawStyle = Stroke(width = fontSize * style.outline.toFloat() * 2), shadow = null),
                )
            }
            // The filled words come last, so they lie on top of the outline, in textColor at
            // textOpacity.
            Text(text, color = subtitleColor(style.textColor, style.textOpacity), style = base)
        }
    }
}

/**
 * The subtitles of the film playing: its own streams and the files beside it to pick from (or
 * none), a subtitle file to take in, their timing and their look.
 */
@Composable
fun SubtitlesDialog(subtitles: SubtitleController, dismiss: () -> Unit) {
    // "" is the list of sources; "timing" and "look" are the two panels opened from it.
    var panel by remember { mutableStateOf("") }
    // Any value other than the three named panels shows the source list. Dismissing from any panel
    // closes the whole dialog. Done returns to the list from timing and look, and to look from
    // font.
    when (panel) {
        "timing" -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = { panel = "" }, content = SubtitleLookComposables.timingDoneRowLambda) },
            title = SubtitleLookComposables.timingLambda,
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The current offset is shown through formatDelay above the step buttons.
                    Text(SubtitleTiming.formatDelay(subtitles.offset), style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        for (step in SubtitleTiming.OFFSET_STEPS) {
                            // Each step is added to the current offset by addClampedOffset, and
                            // the result goes to adjustOffset.
                            TextButton(onClick = { subtitles.adjustOffset(SubtitleTiming.addClampedOffset(subtitles.offset, step)) }) {
                                Text(SubtitleTiming.formatSignedMs(step))
                            }
                        }
                    }
                    // An offset of 0.0 drops any shift that was added here.
                    TextButton(onClick = { subtitles.adjustOffset(0.0) }, content = SubtitleLookComposables.asTheFileSaysLambda)
                }
            },
        )
        "look" -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = { panel = "" }, content = SubtitleLookComposables.lookDoneRowLambda) },
            dismissButton = { TextButton(onClick = { subtitles.selectTrack(SubtitleStyle()) }, content = SubtitleLookComposables.asAtFirstLambda) },
            title = SubtitleLookComposables.lookOfSubtitlesLambda,
            text = {
                Column(Modifier.width(360.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // The look that findLook returns for the current style is the one ticked,
                    // compared by equality with each entry.
                    val chosen = subtitles.style.findLook()
                    for (look in SubtitleStyle.looks) {
                        SubtitleChoiceRow(Localizer.localize(look.name), look == chosen) {
                            // The new style comes from the current one through withLook and is
                            // handed to selectTrack.
                            subtitles.selectTrack(subtitles.style.withLook(look))
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    // The font panel replaces this one, and its Done leads back here.
                    TextButton(onClick = { panel = "font" }) { SubtitleLookComposables.fontLambda() }
                }
            },
        )
        "font" -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = { panel = "look" }, content = SubtitleLookComposables.fontDoneRowLambda) },
            title = SubtitleLookComposables.fontLambda,
            text = { SubtitleFonts(subtitles) },
        )
        else -> AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss, content = SubtitleLookComposables.menuDoneRowLambda) },
            title = SubtitleLookComposables.subtitlesLambda,
            text = {
                Column(Modifier.width(360.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // The id of the loaded content decides the tick: with no content, "Off" is
                    // ticked.
                    val current = subtitles.subtitleContent?.id
                    SubtitleChoiceRow(Localizer.localize("Off"), current == null) { subtitles.selectSource(null) }
                    for (source in subtitles.sources) {
                        // A source is ticked when its id equals that of the loaded content.
                        SubtitleChoiceRow(source.name, source.id == current) { subtitles.selectSource(source) }
                    }
                    // Any selectedName text appears under the sources in the error colour.
                    subtitles.selectedName?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    // The file chooser blocks until it is closed; cancelling gives null, and
                    // nothing is imported.
                    TextButton(onClick = { chooseSubtitleFile()?.let(subtitles::importFile) }, content = SubtitleLookComposables.importSubtitlesLambda)
                    TextButton(onClick = { panel = "timing" }, content = SubtitleLookComposables.timingRowLambda)
                    TextButton(onClick = { panel = "look" }, content = SubtitleLookComposables.lookOfSubtitlesRowLambda)
                }
            },
        )
    }
}

/**
 * The fonts the subtitles can be drawn in, the app's and the reader's own, each with a sample in
 * the script it is made for; the one taken is ticked.
 */
@Composable
private fun SubtitleFonts(subtitles: SubtitleController) {
    // The user's own families are read from the bookmark store on each composition.
    val app = LocalAppState.current
    val own = app.bookmarkStore.getFamilies()
    // The script of each own font, read from its file: its sample is drawn in it.
    val scripts by produceState(emptyMap<String, String>(), own) {
        value = withContext(Dispatchers.IO) {
            own.mapNotNull { family ->
                val file = family.files.firstOrNull() ?: return@mapNotNull null
                // A family with no file, or whose first file AWT cannot load as TrueType, is left
                // out of the map.
                val drawn = runCatching { java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, file) }.getOrNull() ?: return@mapNotNull null
                // canDisplayUpTo returns -1 only when the font can draw every character of the
                // string, so detectLanguage is handed a test of full coverage. A null result
                // leaves the family out.
                SubtitleSample.detectLanguage(file.readBytes()) { drawn.canDisplayUpTo(it) == -1 }?.let { family.name to it }
            }.toMap()
        }
    }
    // The app's families come first, apart from the one marked isOriginal, and the user's own
    // fonts follow in store order.
    val fonts = ReaderFontFamily.entries.filter { !it.isOriginal }.map { FontSelector.Family(it) to it.displayName } +
        own.map { FontSelector.Own(it.name) to it.name }
    Column(Modifier.width(360.dp).heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        for ((font, name) in fonts) {
            // Clicking a row copies the current style with this font and passes it to selectTrack.
            Row(
                Modifier.fillMaxWidth().clickable { subtitles.selectTrack(subtitles.style.copy(font = font)) }.padding(vertical = 6.dp, horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(name, Modifier.weight(1f))
                // The sample is drawn in the chosen font; when resolveFontFamily returns null, the
                // default family is used.
                Text(SubtitleSample.getSampleText(font, true) { scripts[it].orEmpty() }, fontFamily = resolveFontFamily(app, font), textAlign = TextAlign.End)
                // The tick compares this selector with the style's font by ==.
                if (font == subtitles.style.font) Icon(Icons.Outlined.Check, contentDescription = Localizer.localize("Chosen"))
            }
        }
    }
}

/** One choice of the subtitles dialog, ticked when it is the one taken. */
@Composable
private fun SubtitleChoiceRow(name: String, chosen: Boolean, choose: () -> Unit) {
    // The whole row is the click target, not only the label.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = choose).padding(vertical = 8.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, Modifier.weight(1f))
        // The check icon carries a localized description, so the tick is also announced.
        if (chosen) Icon(Icons.Outlined.Check, contentDescription = Localizer.localize("Chosen"))
    }
}

/** The user picks a subtitle file (SRT, ASS, VTT). */
private fun chooseSubtitleFile(): java.io.File? {
    // FileDialog.LOAD opens the dialog for choosing an existing file to read.
    val dialog = createFileDialog(Localizer.localize("Import Subtitles…"), FileDialog.LOAD)
    // The text after the last dot is compared in lowercase, so "Film.SRT" passes. A name with no
    // dot is compared whole, so "readme" fails.
    dialog.setFilenameFilter { _, name -> name.substringAfterLast('.').lowercase() in setOf("srt", "ass", "ssa", "vtt", "sub") }
    // Showing a modal AWT FileDialog blocks here until the user picks a file or cancels.
    dialog.isVisible = true
    // Only the first picked file is used, and a null or empty selection gives null.
    return dialog.files?.firstOrNull()
}
