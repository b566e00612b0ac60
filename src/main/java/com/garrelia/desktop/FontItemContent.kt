/*
 * Draws one row of a lazy font list, showing each font's name in its own typeface once it loads.
 * renderItem picks the entry by index and starts an async load of its family. It then shows one of
 * three trailing states: a spinner while the repository is fetching that name, a check mark when
 * the bookmark store already holds a family with that name, or an import button. The button's
 * click action shares the importing and removing state holders passed to the class.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.reader.FontCatalog
import com.garrelia.core.reader.FontEntry
import com.garrelia.core.reader.GoogleFontsRepository
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.Text

/**
 * One row of the fonts list: the font's name and category, followed by a
 * progress indicator while the family is being fetched, a check mark once it
 * is imported, or an import button otherwise.
 */
class FontItemContent(
    private val items: List<FontEntry>,
    private val loader: DesktopFontLoader,
    private val repository: GoogleFontsRepository,
    private val controller: LibraryController,
    private val scope: CoroutineScope,
    private val importing: MutableState<String>,
    private val removing: MutableState<Boolean>,
) {
    @Composable
    fun renderItem(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an index outside it throws instead of drawing an empty
        // row.
        val entry = items[index]
        // The value starts at null, so the name draws in the default font until loadFamily
        // returns. It is keyed on entry.name, so a reused slot showing a different name starts a
        // new load, while the same name keeps the loaded family.
        val fontFamily by produceState<FontFamily?>(
            initialValue = null, key1 = entry.name,
            producer = { value = loader.loadFamily(entry) },
        )
        val mod = Modifier.fillMaxWidth().padding(vertical = 6.dp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = mod,
        ) {
            // weight(1f) gives the text column all width left over after the trailing indicator,
            // so the indicator stays at the row's end and long names are cut with an ellipsis on
            // one line.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = entry.name,
                    fontSize = 22.sp,
                    fontFamily = fontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = FontCatalog.localizeGenericFamily(entry.category),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Fetching is checked before installed state, so a family being fetched shows the
            // spinner even if it already matches a stored family.
            val onThisFont = entry.name in repository.fetchingFamilies
            if (onThisFont) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp), strokeWidth = 2.dp,
                )
            } else {
                // The match ignores case, so an entry named "Roboto" counts as imported when the
                // store holds "roboto".
                val isInstalled = controller.bookmarkStore.getFamilies().any {
                    it.name.equals(entry.name, ignoreCase = true)
                }
                if (isInstalled) {
                    Icon(
                        imageVector = Icons.Outlined.CheckCircle,
                        contentDescription = Localizer.localize(
                            "%1\$@, imported",
                            entry.name,
                        ),
                        tint = Color(0xFF34C759),
                    )
                } else {
                    // Remembering keeps one action object across recompositions while scope,
                    // repository and entry stay the same, so the button's onClick is not rebuilt
                    // on every pass.
                    val importAction = remember(scope, repository, entry) {
                        ImportFontAction(scope, repository, entry, importing, removing)
                    }
                    // The semantics properties are rebuilt only when the entry changes.
                    val setDesc = remember(entry) { ImportDescriptionSetter(entry) }
                    OutlinedButton(
                        onClick = importAction,
                        modifier = Modifier.semantics(properties = setDesc),
                        content = FontsPageComposables.importLabelLambda,
                    )
                }
            }
        }
        // The divider follows every row, the last one included.
        HorizontalDivider()
    }
}
