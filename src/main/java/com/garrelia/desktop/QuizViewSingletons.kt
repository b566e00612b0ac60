/*
 * Holds one composable lambda for each text slot on the quiz screens. Each lambda is created once,
 * when the object is first accessed, and calls a private composable that shows a single Text built
 * from Localizer.localize with an English phrase as its key. The lambdas of type RowScope.() ->
 * Unit match the Material3 button content slot, and the plain () -> Unit ones suit slots such as
 * dialog text or labels. Because each val is one instance, callers pass the same reference on
 * every recomposition instead of allocating a new lambda.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/**
 * Memoized composable lambdas for the quiz screens' button, dialog and banner text slots.
 */
object QuizViewSingletons {

    // --- Buttons ---------------------------------------------------------------
    val giveUpButtonLambda: @Composable RowScope.() -> Unit = { giveUpButtonContent() }
    /**
     * The body never uses the RowScope receiver; the receiver only matches the type of the lambda
     * that calls this function.
     */
    @Composable
    private fun RowScope.giveUpButtonContent() {
        // Localizer is called when this composes, not when the object initializes, so the label
        // shows whatever Localizer returns at draw time.
        Text(Localizer.localize("Give Up"))
    }

    val signInButtonLambda: @Composable RowScope.() -> Unit = { signInButtonContent() }
    @Composable
    private fun RowScope.signInButtonContent() {
        Text(Localizer.localize("Sign In"))
    }

    val submitNowButtonLambda: @Composable RowScope.() -> Unit = { submitNowButtonContent() }
    @Composable
    private fun RowScope.submitNowButtonContent() {
        // The error color is read from the current MaterialTheme at composition, so it follows
        // theme changes, and it replaces the button's default content color for this label only.
        Text(Localizer.localize("Submit Now"), color = MaterialTheme.colorScheme.error)
    }

    val keepPlayingButtonLambda: @Composable RowScope.() -> Unit = { keepPlayingButtonContent() }
    @Composable
    private fun RowScope.keepPlayingButtonContent() {
        Text(Localizer.localize("Keep Playing"))
    }

    // Give-up dialog body text.
    val giveUpDialogTextLambda: @Composable () -> Unit = { giveUpDialogTextContent() }
    @Composable
    private fun giveUpDialogTextContent() {
        Text(Localizer.localize("Give up and submit your answers?"))
    }

    // Give-up dialog's unanswered-questions warning.
    val unansweredWarningLambda: @Composable () -> Unit = { unansweredWarningContent() }
    @Composable
    private fun unansweredWarningContent() {
        Text(Localizer.localize("Questions not answered count as wrong."))
    }

    // --- Download state and buttons --------------------------------------------
    val downloadingTextLambda: @Composable () -> Unit = { downloadingTextContent() }
    @Composable
    private fun downloadingTextContent() {
        Text(Localizer.localize("Downloading\u2026"))
    }

    val downloadedTextLambda: @Composable () -> Unit = { downloadedTextContent() }
    @Composable
    private fun downloadedTextContent() {
        Text(Localizer.localize("Downloaded"))
    }

    val removeDownloadButtonLambda: @Composable RowScope.() -> Unit = { removeDownloadButtonContent() }
    @Composable
    private fun RowScope.removeDownloadButtonContent() {
        // This uses the same error-color treatment as Submit Now; it is one of two labels here
        // that override the content color.
        Text(Localizer.localize("Remove Download"), color = MaterialTheme.colorScheme.error)
    }

    val downloadToPlayOfflineButtonLambda: @Composable RowScope.() -> Unit = { downloadToPlayOfflineButtonContent() }
    @Composable
    private fun RowScope.downloadToPlayOfflineButtonContent() {
        Text(Localizer.localize("Download to Play Offline"))
    }

    // Play statistics labels.
    val waitingPlaysTextLambda: @Composable () -> Unit = { waitingPlaysTextContent() }
    @Composable
    private fun waitingPlaysTextContent() {
        Text(Localizer.localize("Plays Waiting to Be Sent"))
    }

    val playsLeftTodayTextLambda: @Composable () -> Unit = { playsLeftTodayTextContent() }
    @Composable
    private fun playsLeftTodayTextContent() {
        Text(Localizer.localize("Plays Left Today"))
    }

    val earnedTodayTextLambda: @Composable () -> Unit = { earnedTodayTextContent() }
    @Composable
    private fun earnedTodayTextContent() {
        Text(Localizer.localize("Earned Today"))
    }

    // --- Quiz play and result buttons ------------------------------------------
    val tryAgainButtonLambda: @Composable RowScope.() -> Unit = { tryAgainButtonContent() }
    @Composable
    private fun RowScope.tryAgainButtonContent() {
        Text(Localizer.localize("Try Again"))
    }

    val showHintButtonLambda: @Composable RowScope.() -> Unit = { showHintButtonContent() }
    @Composable
    private fun RowScope.showHintButtonContent() {
        Text(Localizer.localize("Show a Hint"))
    }

    val startAgainButtonLambda: @Composable RowScope.() -> Unit = { startAgainButtonContent() }
    @Composable
    private fun RowScope.startAgainButtonContent() {
        Text(Localizer.localize("Start Again"))
    }

    val seeYourScoreButtonLambda: @Composable RowScope.() -> Unit = { seeYourScoreButtonContent() }
    @Composable
    private fun RowScope.seeYourScoreButtonContent() {
        Text(Localizer.localize("See Your Score"))
    }

    val nextQuestionButtonLambda: @Composable RowScope.() -> Unit = { nextQuestionButtonContent() }
    @Composable
    private fun RowScope.nextQuestionButtonContent() {
        Text(Localizer.localize("Next Question"))
    }

    /**
     * As with every other member, the phrase itself is the lookup key, so changing the English
     * text here also changes which localized entry is found.
     */
    val playAgainButtonLambda: @Composable RowScope.() -> Unit = { playAgainButtonContent() }
    @Composable
    private fun RowScope.playAgainButtonContent() {
        Text(Localizer.localize("Play Again"))
    }
}
