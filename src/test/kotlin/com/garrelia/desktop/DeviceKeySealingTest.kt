/*
 * Checks that VaultCipher seals the readers' token and device key under a MachineIdentity
 * fingerprint and an entry name, and that MachineIdentity.deviceState sorts the stored entries
 * into binding states. It also checks what ReadersSession does with SecretsStore entries at start:
 * it seals plain ones, drops a token sealed on another computer, and keeps a plain key when the
 * machine is unknown. Sessions and stores of one test share a temporary folder, which is deleted
 * after that test.
 */
package com.garrelia.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/**
 * The readers' device key and token, sealed to this computer: which state the stored entries are
 * in, and what the session makes of them when it starts.
 */
class DeviceKeySealingTest {
    /**
     * A new folder for each test instance, so no test sees another's stored entries.
     */
    private val folder: File = Files.createTempDirectory("social-keys").toFile()

    @AfterTest
    fun clean() {
        folder.deleteRecursively()
    }

    /**
     * Two fingerprints from different inputs stand for this computer and another one.
     */
    private val here = MachineIdentity.fingerprint("0123456789abcdef0123456789abcdef")
    private val elsewhere = MachineIdentity.fingerprint("fedcba9876543210fedcba9876543210")

    @Test
    fun `a sealed entry opens only with the key and the name it was sealed under`() {
        // The entry name goes into both encrypt and decrypt, so a wrong name fails just like a
        // wrong fingerprint; every failure below gives null rather than throwing.
        val sealed = VaultCipher.encrypt(here, "readers:token.sealed", "the-token")
        assertEquals("the-token", VaultCipher.decrypt(here, "readers:token.sealed", sealed))
        assertNull(VaultCipher.decrypt(elsewhere, "readers:token.sealed", sealed))
        assertNull(VaultCipher.decrypt(here, "readers:deviceKey.sealed", sealed))
        // One changed byte of the payload fails the check.
        val chars = sealed.toCharArray()
        // Puts A in the middle position, or B if it already holds A, so the text always changes.
        chars[sealed.length / 2] = if (chars[sealed.length / 2] == 'A') 'B' else 'A'
        val tampered = String(chars)
        assertNull(VaultCipher.decrypt(here, "readers:token.sealed", tampered))
        assertNull(VaultCipher.decrypt(here, "readers:token.sealed", null))
    }

    @Test
    fun `the stored entries decide the binding state`() {
        val sealedHere = VaultCipher.encrypt(here, "readers:deviceKey.sealed", "key-1")
        // The arguments are the plain key, the sealed key and the fingerprint: a sealed key with a
        // matching fingerprint is Same, with another fingerprint NewComputer, and with none
        // Unavailable; a plain key alone is Adopted, or Unbound without a fingerprint; nothing
        // stored is Fresh.
        assertEquals(DeviceBindingState.Same, MachineIdentity.deviceState(null, sealedHere, here))
        assertEquals(DeviceBindingState.NewComputer, MachineIdentity.deviceState(null, sealedHere, elsewhere))
        assertEquals(DeviceBindingState.Adopted, MachineIdentity.deviceState("key-1", null, here))
        assertEquals(DeviceBindingState.Fresh, MachineIdentity.deviceState(null, null, here))
        assertEquals(DeviceBindingState.Unavailable, MachineIdentity.deviceState(null, sealedHere, null))
        assertEquals(DeviceBindingState.Unbound, MachineIdentity.deviceState("key-1", null, null))
    }

    /**
     * The title is what the session takes as the machine; null is a computer that cannot be told
     * apart.
     */
    private class FixedMachine(override val title: String?) : Labeled

    private fun start(machine: String?) =
        ReadersSession(folder, SecretsStore(folder), "http://127.0.0.1:9", FixedMachine(machine))

    @Test
    fun `a plain key and token are sealed once the computer can be told apart`() {
        val secrets = SecretsStore(folder)
        secrets.set("readers:deviceKey", "plain-key")
        secrets.set("readers:token", "plain-token")
        // At start the session reads both plain entries, keeps using them and removes them under
        // their plain names.
        val session = start("0123456789abcdef0123456789abcdef")
        assertEquals("plain-token", session.client.token)
        assertEquals("plain-key", session.deviceKey)
        assertNull(secrets.get("readers:token"))
        assertNull(secrets.get("readers:deviceKey"))
        assertNull(session.unlockNotice)
    }

    @Test
    fun `on another computer the token is dropped, the key made anew, and the reader told why`() {
        // The first start makes and seals a device key; the token is then sealed by hand under the
        // fingerprint of the same input, so a second start on this machine reads it.
        val first = start("0123456789abcdef0123456789abcdef")
        val firstKey = first.deviceKey
        SecretsStore(folder).set("readers:token.sealed", VaultCipher.encrypt(here, "readers:token.sealed", "the-token"))
        assertEquals("the-token", start("0123456789abcdef0123456789abcdef").client.token)

        // Under another fingerprint the token cannot be opened: the session drops it, deletes its
        // sealed entry, makes a new key and sets a signed-out notice.
        val moved = start("fedcba9876543210fedcba9876543210")
        assertNull(moved.client.token)
        assertNotEquals(firstKey, moved.deviceKey)
        assertEquals(SignOutMessages.newComputerMessage(signedOut = true, codeOnOther = false), moved.unlockNotice)
        assertNull(SecretsStore(folder).get("readers:token.sealed"))
    }

    @Test
    fun `a computer that cannot be told apart keeps a plain key and says so once signed in before`() {
        // Only to leave a sealed device key behind.
        start("0123456789abcdef0123456789abcdef").deviceKey
        SecretsStore(folder).set("readers:token.sealed", VaultCipher.encrypt(here, "readers:token.sealed", "the-token"))
        // With no machine the token stays unread and the key is kept plain; the notice appears
        // because a sealed token shows an earlier sign-in.
        val unknown = start(null)
        assertNull(unknown.client.token)
        assertNotNull(SecretsStore(folder).get("readers:deviceKey"))
        assertEquals(SignOutMessages.unavailableKeyMessage(), unknown.unlockNotice)
    }
}
