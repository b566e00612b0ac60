/*
 * Holds the composable lambdas that the friends, clubs and chat screens pass into slots such as
 * button contents, field labels and icons. Each lambda is a property of an object, so it is built
 * once and the same instance is handed over on every recomposition, instead of a new lambda at
 * each call site. Lambdas typed RowScope.() -> Unit fit Material3 button content slots; the plain
 * () -> Unit ones fit label, placeholder and icon slots. All text goes through Localizer.localize
 * inside the lambda body, so the lookup runs when the slot composes, not when the object is first
 * loaded.
 */
package com.garrelia.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrelia.core.localization.Localizer
import androidx.compose.material3.Text

/*
 * Composable lambdas of the friends views, created once and shared.
 */
object FriendsViewsSingletons {
    /**
     * Renders only ReadersAccountButton with no arguments, so this slot has no text of its own.
     */
    val friendsContent: @Composable () -> Unit = {
        ReadersAccountButton()
    }
    val codeLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Code"))
    }
    /**
     * The RowScope receiver lets this be passed straight as a button's content; the Text is laid
     * out inside the button's row.
     */
    val confirmButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Confirm"))
    }
    val sendNewCodeButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Send a New Code"))
    }
    val useAnotherAddressButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Use Another Address"))
    }
    /**
     * Shows the same localized "Code" text as codeLabel and verificationCodeLabel, but it is a
     * separate instance, so editing one of the three leaves the others unchanged.
     */
    val codeHint: @Composable () -> Unit = {
        Text(Localizer.localize("Code"))
    }
    val setNewPasswordButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Set New Password"))
    }
    val sendNewCodeDialogButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Send a New Code"))
    }
    val cancelButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    val signInLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Sign In"))
    }
    val signUpLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Sign Up"))
    }
    val yourNameLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Your Name"))
    }
    /**
     * The "@" is a literal and never goes through Localizer, so it reads the same in every
     * language.
     */
    val atSignLabel: @Composable () -> Unit = {
        Text("@")
    }
    val emailLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Email"))
    }
    val verificationCodeLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Code"))
    }
    val forgotPasswordButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Forgot Password?"))
    }
    val signOutOthersButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Sign Out the Others and Sign In"))
    }
    val supportButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Support Calibre Reader"))
    }
    val cancelDialogButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    val tooManyDevicesLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Signed In on Too Many Devices"))
    }
    val declineButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Decline"))
    }
    val joinButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Join"))
    }
    val allClubsAdminLabel: @Composable () -> Unit = {
        Text(Localizer.localize("All Clubs (Administrator)"))
    }
    val directMessagesLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Direct Messages"))
    }
    /**
     * The localized contentDescription is what accessibility services announce, because the icon
     * itself shows no text.
     */
    val searchChatsIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Search, contentDescription = Localizer.localize("Search Chats"))
    }
    val newClubButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("New Club…"))
    }
    /**
     * Passes a fixed 40.dp to Gap and shows no text.
     */
    val verticalSpacer: @Composable () -> Unit = {
        Gap(40.dp)
    }
    /**
     * The error color is read from MaterialTheme.colorScheme while composing, so it follows
     * whichever color scheme is current at that point rather than one fixed when the object was
     * created.
     */
    val withdrawRequestButton: @Composable RowScope.() -> Unit = {
        Text(
            Localizer.localize("Withdraw Request"),
            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
        )
    }
    /**
     * Uses the default text color, unlike withdrawRequestButton, so only the withdraw action is
     * shown in the error color.
     */
    val cancelRequestButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    val adminNoticeLabel: @Composable () -> Unit = {
        Text(Localizer.localize("The administrators will not be asked about it any more. You may ask for it again later."))
    }
    val askButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Ask"))
    }
    val cancelAskButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    val askForClubLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Ask for a Club"))
    }
    val nameLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Name"))
    }
    val whatItIsAboutLabel: @Composable () -> Unit = {
        Text(Localizer.localize("What it is about"))
    }
    val declineRequestButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Decline"))
    }
    val acceptButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Accept"))
    }
    val addFriendButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Add Friend…"))
    }
    val addFriendFabButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Add Friend…"))
    }
    val callOffButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Call Off"))
    }
    val askConfirmButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Ask"))
    }
    val cancelConfirmButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    val addAFriendLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Add a Friend"))
    }
    val theirEmailLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Their Email"))
    }
    val searchForClubsLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Search for Clubs"))
    }
    val openButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Open"))
    }
    val joinClubButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Join"))
    }
    val agreeLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Agree to them to see the other clubs."))
    }
    val aboutClubButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("About the Club"))
    }
    /**
     * Uses the same Search icon as searchChatsIcon; only the spoken description differs, which
     * tells the two search actions apart for accessibility.
     */
    val searchChatHistoryIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Search, contentDescription = Localizer.localize("Search Chat History"))
    }
    /**
     * Needs RowScope because it places three children in one row: an 18 dp arrow, a 6 dp
     * horizontal Spacer, then semibold text. The arrow's contentDescription is null, so
     * accessibility skips it and reads only the text. For example, the arrow occupies 18 dp plus 6
     * dp of spacing, so the text starts 24 dp after the row's start.
     */
    val latestMessagesHeader: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.ArrowDownward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(Localizer.localize("Latest Messages"), fontWeight = FontWeight.SemiBold)
    }
    /**
     * Same text as the other Cancel buttons; each has its own instance so its slot can be changed
     * alone.
     */
    val cancelUploadButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    val sendButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Send"))
    }
    val attachButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Attach"))
    }
    val photoOrFileLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Photo or File…"))
    }
    val shareBookLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Share a Book…"))
    }
    val sendBookWithFileLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Send a Book with Its File…"))
    }
    val pollButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Poll…"))
    }
    val messageLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Message"))
    }
    /**
     * The microphone icon has no visible text, so its localized description is the only label
     * accessibility has for it.
     */
    val recordVoiceIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Outlined.Mic, contentDescription = Localizer.localize("Record a Voice Message"))
    }
    /**
     * The AutoMirrored variant of Send is flipped in right-to-left layouts, so the arrow keeps
     * pointing in the reading direction.
     */
    val sendIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = Localizer.localize("Send"))
    }
    val doneButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Done"))
    }
    val okButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("OK"))
    }
    /**
     * Drawn in the theme's error color like withdrawRequestButton; cancelLeaveButton next to it
     * keeps the default color.
     */
    val leaveButton: @Composable RowScope.() -> Unit = {
        Text(
            Localizer.localize("Leave"),
            color = androidx.compose.material3.MaterialTheme.colorScheme.error,
        )
    }
    val cancelLeaveButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    val cancelSendButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    /**
     * The text "I May Share It, Send" also appears in shareAndSendSecondButton; the two are
     * separate instances, so the two confirmations can change apart.
     */
    val shareAndSendButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("I May Share It, Send"))
    }
    val cancelShareButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    val sendBookConfirmLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Send a Book with Its File?"))
    }
    /**
     * Offers sending without the file, which is the choice tooLittleRoomLabel describes when there
     * is not enough room on the server.
     */
    val sendWithoutFileButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Send Without the File"))
    }
    val cancelNoFileButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    val uploadSpaceLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Unable to upload files due to space."))
    }
    /**
     * Passes the whole sentence to Localizer as one string, including the apostrophe, so it is
     * looked up as one unit and not in parts.
     */
    val tooLittleRoomLabel: @Composable () -> Unit = {
        Text(Localizer.localize("The server has too little room for it now. You can send the book's details without its file."))
    }
    val shareAndSendSecondButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("I May Share It, Send"))
    }
    val cancelSecondButton: @Composable RowScope.() -> Unit = {
        Text(Localizer.localize("Cancel"))
    }
    /**
     * Like the other labels here, this text is looked up each time it composes, so a language
     * change shows up the next time the dialog is drawn.
     */
    val sendThisFileLabel: @Composable () -> Unit = {
        Text(Localizer.localize("Send This File?"))
    }
}
