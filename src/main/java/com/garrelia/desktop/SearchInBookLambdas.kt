/*
 * Holds ready-made composable lambdas for a search-in-book screen: a button label, a title, a
 * section heading, an icon, a loading state and an empty state. Each is a val on an object, so one
 * lambda instance exists and callers pass it as slot content. All visible text goes through
 * Localizer.localize when the lambda composes. The multi-element lambdas have no layout of their
 * own, so the caller's container arranges them.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object SearchInBookLambdas {

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * directly as a button's content.
     */
    val doneButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = Localizer.localize("Done"))
    }

    val searchTitleLambda: @Composable () -> Unit = {
        Text(text = Localizer.localize("Search in Book"))
    }

    val wordsInBookLambda: @Composable () -> Unit = {
        Text(text = Localizer.localize("Words in this book"))
    }

    /**
     * A null contentDescription gives accessibility services nothing to announce for this icon.
     */
    val searchIconLambda: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * Emits three siblings with no wrapper, so the 10dp spacer only separates them vertically if
     * the caller places this inside a Column-like container.
     */
    val loadingIndicatorLambda: @Composable () -> Unit = {
        CircularProgressIndicator(modifier = Modifier.size(28.dp))
        Spacer(Modifier.height(10.dp))
        Text(
            text = Localizer.localize("Reading the book…"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Like the loading lambda, these four children rely on the caller's container to stack and
     * center them; TextAlign.Center affects only wrapped lines within the text's own width.
     */
    val searchEmptyStateLambda: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = Localizer.localize("Search in Book"),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = Localizer.localize("Find every place a word or phrase is in this book."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
