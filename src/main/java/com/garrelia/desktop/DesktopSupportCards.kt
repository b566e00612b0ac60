/*
 * Draws the support cards and the closed-library screen from the support state in LocalAppState,
 * and sends every click through the LocalActions dispatcher. The lock-notice and promotion cards
 * are built on the private Closable card, the Home slot is built on Leading, and both kinds sit
 * inside HomeCardColumn so they share the same width limit and outer padding. Each card's main
 * area, and the button on the closed screen, opens AppAction.Support. Only the close buttons act
 * on the support state, and nothing is drawn when there is no data to show.
 */
package com.garrelia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockClock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import com.garrelia.core.readers.ReadersPromotion
import com.garrelia.core.support.AdAction
import com.garrelia.core.support.AdPrompts
import com.garrelia.core.support.LockedFeature

/**
 * Support UI shared across the desktop screens: the locked-again card,
 * the promotion cards, the ad-style slot on Home and the screen shown
 * for a closed library.
 */

private val warmTint = Color(0xFFFF9500)
/**
 * Each tint colours its card's icon at full strength and is reused at low alpha as the card
 * background: warmTint at 0.12 and highlightTint at 0.10.
 */
private val highlightTint = Color(0xFFFF2D55)

/**
 * Card for a pending lock notice; hidden while the support state is busy.
 * Clicking the card opens the support screen.
 */
@Composable
fun LockedAgainCard() {
    val support = LocalAppState.current.support
    // With no offer the composable returns at once and draws nothing at all.
    val notice = support.offer ?: return
    // This check comes after the offer check, so a pending notice also stays hidden while isBusy()
    // reports true.
    if (support.isBusy()) return
    // Closing calls setBusy(true) rather than clearing the offer, so the card goes away only if
    // isBusy() then reads that flag.
    Closable(Icons.Filled.LockClock, warmTint, 0.12f, onClose = { support.setBusy(true) }) {
        Text(notice.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(notice.words, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * One closable card per available promotion.
 */
@Composable
fun PromotionCards() {
    val support = LocalAppState.current.support
    support.planIds
    val promotions = support.availablePromotions
    // With an empty list no Column is emitted, so the empty case adds no spacing to the screen.
    if (promotions.isEmpty()) return
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        for (promotion in promotions) {
            // Each promotion's close button passes that promotion's id to setRedeemMessage, while
            // the card body still opens the support screen.
            Closable(
                Icons.Filled.AutoAwesome, highlightTint, 0.10f,
                onClose = { support.setRedeemMessage(promotion.id) }
            ) { PromotionWords(promotion) }
        }
    }
}

/**
 * Shows up to three lines, each only when present: the headline and message when they are
 * non-empty, and the end text when formatUntil() is not null. If a promotion has none of these,
 * the column is empty.
 */
@Composable
fun PromotionWords(promotion: ReadersPromotion) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (promotion.headline.isNotEmpty()) {
            Text(promotion.headline, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        }
        if (promotion.message.isNotEmpty()) {
            Text(promotion.message, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        promotion.formatUntil()?.let { untilText ->
            Text(untilText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The ad-style card on Home. Its kind is picked once and then resolved
 * against the unlock state; clicking it opens the support screen.
 */
@Composable
fun HomeAdSlot() {
    val support = LocalAppState.current.support
    // Stores the picked AdAction for as long as this slot stays in composition; null means no pick
    // has been made yet.
    val supportState = remember { mutableStateOf<AdAction?>(null) }
    // The Unit key runs the effect once each time the slot enters composition, and the null check
    // keeps a stored pick from being replaced.
    LaunchedEffect(Unit) {
        if (supportState.value == null) {
            // This computer's code unlock is asked about first, so the pick sees what it is now.
            support.checkDeviceUnlock()
            // Until this assignment the stored value is null, so the slot draws nothing while the
            // effect is still running.
            supportState.value = support.pickAdStatus()
        }
    }
    val status = supportState.value
    // The pick itself stays fixed, but it is resolved against support.isUnlocked again on every
    // recomposition, so the card shown can change when the unlock state changes.
    when (status?.let { AdPrompts.resolve(it, support.isUnlocked) }) {
        AdAction.Support ->
            Leading(
                Icons.Filled.Favorite, highlightTint, 0.10f,
                Localizer.localize("Support Calibre Reader"),
                Localizer.localize("Supporting the app lifts every limit.")
            )
        AdAction.Tip ->
            Leading(
                Icons.Filled.CardGiftcard, warmTint, 0.12f,
                Localizer.localize("Tip Calibre Reader"),
                Localizer.localize("Thank you for supporting it. A tip, now and then, keeps it growing, and earns badges and gift codes to give.")
            )
        // Rate, Nothing and a not-yet-made pick all leave this slot empty.
        AdAction.Rate, AdAction.Nothing, null -> Unit
    }
}

/** Tinted card whose body opens the support screen, with a close button. */
@Composable
private fun Closable(
    icon: ImageVector,
    tint: Color,
    alpha: Float,
    onClose: () -> Unit,
    words: @Composable () -> Unit
) {
    val dispatcher = LocalActions.current
    HomeCardColumn {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(tint.copy(alpha = alpha), RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only this inner row is clickable, so the close button beside it never also opens the
            // support screen.
            Row(
                modifier = Modifier.weight(1f).clickable { dispatcher.openScreen(AppAction.Support) },
                verticalAlignment = Alignment.Top
            ) {
                Icon(icon, null, tint = tint, modifier = Modifier.size(26.dp))
                Spacer(Modifier.width(12.dp))
                // The weight gives the text whatever width the icon and close button leave, so
                // long text wraps instead of pushing the close button out.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { words() }
            }
            // onClose is the only action the card itself does not decide; each caller passes its
            // own.
            IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Filled.Close, "Close")
            }
        }
    }
}

/** Tinted card that opens the support screen when clicked. */
@Composable
private fun Leading(
    icon: ImageVector,
    tint: Color,
    alpha: Float,
    title: String,
    line: String
) {
    val dispatcher = LocalActions.current
    HomeCardColumn {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(tint.copy(alpha = alpha), RoundedCornerShape(12.dp))
                .clickable { dispatcher.openScreen(AppAction.Support) }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This card has no close button, so it stays until the resolved action no longer
            // selects it.
            Icon(icon, null, tint = tint, modifier = Modifier.size(26.dp))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
                Text(
                    line,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The arrow is only a visual hint; the click is handled by the whole row.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

/** Width-capped column that hosts a Home card. */
@Composable
private fun HomeCardColumn(content: @Composable () -> Unit) {
    // The order widthIn, then fillMaxWidth, then padding makes the column fill up to 1000dp, and
    // the horizontal padding is taken from inside that width. For example, on a wide window the
    // content gets 1000 − 2×24 = 952dp.
    Column(
        modifier = Modifier
            .widthIn(max = 1000.dp)
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = { content() }
    )
}

/**
 * Screen shown for a closed library, with the pending lock notice, if
 * any, and a button to the support screen.
 */
@Composable
fun ClosedLibraryScreen() {
    val support = LocalAppState.current.support
    val dispatcher = LocalActions.current
    // The Box fills the screen and centres the column in both directions.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The padding applies inside the 520dp limit, so the content is at most 520 − 2×24 = 472dp
        // wide.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Filled.Lock, null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(40.dp)
            )
            Text(
                Localizer.localize("This Library Is Closed"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            // The explanation text comes from LockedFeature.closedLibrary rather than a string in
            // this file.
            Text(
                LockedFeature.closedLibrary.message(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            // Only the notice's words are shown here, without its title. Unlike LockedAgainCard,
            // this screen does not check isBusy(), so the notice stays visible here even after
            // that card has been closed.
            support.offer?.let { notice ->
                Text(
                    notice.words,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Opens the same support screen as the cards, through the same dispatcher call.
            Button(onClick = { dispatcher.openScreen(AppAction.Support) }) {
                Text(Localizer.localize("Say thanks"))
            }
        }
    }
}
