/*
 * Holds one icon lambda and several label lambdas, each built once with the object and localized
 * through Localizer when composed. Plain lambdas fit slots without a receiver, and RowScope ones
 * fit row-content slots.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

// Composable lambdas shared by the reading lists screen.
internal object ReadingListsSingletons {
    val moreIconLambda: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.MoreHoriz, contentDescription = Localizer["More"])
    }
    /**
     * Shows the ellipsis label in the theme's error color. removeFriendItemLambda is the RowScope
     * form, without the ellipsis.
     */
    val removeFriendTextLambda: @Composable () -> Unit = {
        Text(
            text = Localizer["Remove Friend…"],
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    val openItemLambda: @Composable RowScope.() -> Unit = { Text(Localizer["Open"]) }
    /**
     * The label ends with an ellipsis character, unlike the Open and Cancel items.
     */
    val offerToLendLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer["Offer to Lend It…"]
        )
    }
    /**
     * Keeps the same error color as removeFriendTextLambda, so both remove labels look alike.
     */
    val removeFriendItemLambda: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer["Remove Friend"],
            color = androidx.compose.material3.MaterialTheme.colorScheme.error
        )
    }
    /**
     * Plain label with a RowScope receiver and no extra color.
     */
    val cancelLambda: @Composable RowScope.() -> Unit = { Text(Localizer["Cancel"]) }
}
