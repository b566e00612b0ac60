/*
 * Supplies ready-made composable lambdas that each render one Material3 Text, for use as the
 * content of buttons, labels and options. Most strings go through Localizer.localize while the
 * lambda composes, so every recomposition asks Localizer again. Three strings are literals shown
 * as written. Lambdas with a RowScope receiver can only run inside a Row-scoped slot such as a
 * Material3 Button's content, while the plain ones fit label or placeholder slots. The object
 * holds no state.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

object SupportViewComposables {
    
    /**
     * Each lambda is created once with the object and then reused. The RowScope receiver is not
     * used inside; it only fixes where the lambda may be called.
     */
    val TryAgainButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Try Again")
        )
    }
    
    val SignInButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Sign In")
        )
    }
    
    /**
     * Renders the same text as SignInButton, but editing one leaves the other unchanged.
     */
    val SignInButtonAlt: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Sign In")
        )
    }
    
    val CreateAccountButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Create Account")
        )
    }
    
    val NotNowButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Not Now")
        )
    }
    
    val EmailLabel: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Email")
        )
    }
    
    val UnlockCodeMailedNote: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Where the unlock code is mailed")
        )
    }
    
    val OnceOption: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Once")
        )
    }
    
    val MonthlyOption: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Monthly")
        )
    }
    
    val AnyAmountOption: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Any Amount")
        )
    }
    
    /**
     * A literal that is not passed to Localizer, so it reads the same in every locale.
     */
    val CurrencySymbol: @Composable () -> Unit = {
        Text(
            text = "US$"
        )
    }
    
    val OpenPageAgainButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Open the Page Again")
        )
    }
    
    val CancelButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Cancel")
        )
    }
    
    val StopButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Stop")
        )
    }
    
    /**
     * Same text as StopButton, kept as a separate lambda.
     */
    val StopButtonAlt: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Stop")
        )
    }
    
    val KeepItGoingButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Keep It Going")
        )
    }
    
    val MonthlyTipTitle: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Your Monthly Tip")
        )
    }
    
    /**
     * The full sentence, punctuation included, is what Localizer receives, so any rewording
     * changes its input.
     */
    val StoppedNowNote: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Stopped now, no more is taken: the month paid for runs to its end.")
        )
    }
    
    /**
     * The trailing ellipsis is a single character and is part of the string given to Localizer.
     */
    val StopMonthlyTipButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Stop a Monthly Tip…")
        )
    }
    
    val EmailLabelAlt: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Email")
        )
    }
    
    val MailLinkButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Mail Me the Link")
        )
    }
    
    val RefundButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Refund…")
        )
    }
    
    /**
     * The only entry that sets a color. It reads the theme's error color during composition, so it
     * follows the active color scheme, while the rest keep Text's default color. Its text lacks
     * the ellipsis that RefundButton has, so Localizer gets a different string.
     */
    val RefundErrorButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Refund"),
            color = MaterialTheme.colorScheme.error
        )
    }
    
    val KeepItButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Keep It")
        )
    }
    
    val RefundPaymentButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Refund a Payment…")
        )
    }
    
    val EmailLabelSecond: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Email")
        )
    }
    
    val MailLinkButtonAlt: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Mail Me the Link")
        )
    }
    
    val CodeLabel: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Code")
        )
    }
    
    /**
     * Shown verbatim outside Localizer, as are SampleCodeText and CurrencySymbol.
     */
    val CodePlaceholder: @Composable () -> Unit = {
        Text(
            text = "CR-XXXX-XXXX-XXXX"
        )
    }
    
    val RedeemButton: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Redeem")
        )
    }
    
    val VerificationCodeLabel: @Composable () -> Unit = {
        Text(
            text = Localizer.localize("Verification Code")
        )
    }
    
    val SampleCodeText: @Composable () -> Unit = {
        Text(
            text = "123456"
        )
    }
    
    /**
     * Same text as RedeemButton, kept as a separate lambda.
     */
    val RedeemButtonAlt: @Composable RowScope.() -> Unit = {
        Text(
            text = Localizer.localize("Redeem")
        )
    }
}
