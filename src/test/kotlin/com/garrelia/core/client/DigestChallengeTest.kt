/*
 * Tests how DigestChallenge parses WWW-Authenticate values and how it builds Authorization
 * headers, using the RFC 2617 example and some refused or older-style challenges. It also tests
 * CalibreTransport.authHeader, which sends Basic credentials up front, but only to the exact
 * scheme, host and port it was created for.
 */
package com.garrelia.core.client

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DigestChallengeTest {

    @Test
    fun `answers the RFC 2617 example challenge`() {
        val challenge = assertNotNull(
            DigestChallenge.parse(
                "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", " +
                    "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"",
            ),
        )
        // Of the offered qop values, only auth is chosen.
        assertEquals("auth", challenge.qop)
        // The last two arguments fix the nonce count and the client nonce, so the response is
        // deterministic and can match the example's expected value.
        val header = challenge.authorizationHeader("Mufasa", "Circle Of Life", "GET", "/dir/index.html", 1, "0a4f113b")
        assertTrue(header.startsWith("Digest "))
        assertTrue("response=\"6629fae49393a05397450978507c4ef1\"" in header, header)
        // A count of 1 is written as eight hex digits.
        assertTrue("nc=00000001" in header && "cnonce=\"0a4f113b\"" in header, header)
        assertTrue("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"" in header, header)
    }

    @Test
    fun `only usable MD5 challenges are taken`() {
        assertNull(DigestChallenge.parse(null))
        assertNull(DigestChallenge.parse("Basic realm=\"calibre\""))
        // A challenge using MD5-sess is refused, and so is one without a nonce.
        assertNull(DigestChallenge.parse("Digest realm=\"r\", nonce=\"n\", algorithm=MD5-sess"))
        assertNull(DigestChallenge.parse("Digest realm=\"r\""))
        // A Basic challenge before the Digest one is skipped.
        val later = assertNotNull(DigestChallenge.parse("Basic realm=\"x\", Digest realm=\"calibre\", nonce=\"abc\", algorithm=\"MD5\", qop=\"auth\""))
        assertEquals("calibre", later.realm)
        assertEquals("abc", later.nonce)

        // Without qop=auth the older form is answered: no counter, no client nonce.
        val plain = assertNotNull(DigestChallenge.parse("Digest realm=\"r\", nonce=\"n\", qop=\"auth-int\""))
        assertNull(plain.qop)
        // The count of 7 is still left out, because no qop was agreed.
        val header = plain.authorizationHeader("u", "p", "GET", "/", 7)
        assertFalse("nc=" in header || "cnonce=" in header || "qop=" in header, header)
        // Without qop, the response is the MD5 of HA1, the nonce and HA2 joined by colons.
        val ha1 = DigestChallenge.md5Hex("u:r:p")
        val ha2 = DigestChallenge.md5Hex("GET:/")
        assertTrue("response=\"${DigestChallenge.md5Hex("$ha1:n:$ha2")}\"" in header, header)
    }

    @Test
    fun `a challenge listed after the Digest one keeps its realm to itself`() {
        // The parameters after Basic belong to the Basic challenge, so its realm must not replace
        // the Digest one.
        val challenge = assertNotNull(DigestChallenge.parse("Digest realm=\"calibre\", nonce=\"abc\", Basic realm=\"other\""))
        assertEquals("calibre", challenge.realm)
        assertEquals("abc", challenge.nonce)
    }

    @Test
    fun `credentials go in advance as Basic and only to the server's own origin`() {
        val client = CalibreTransport("http://books.local:8080/", ConnectionSecurity.automatic)
        // No header is produced before credentials are set.
        assertNull(client.authHeader("http://books.local:8080/opds", "GET"))
        client.useCredentials(CalibreTransport.Credentials("ann", "pw:1"))
        assertEquals("Basic YW5uOnB3OjE=", client.authHeader("http://books.local:8080/opds", "GET"))
        // A different port, scheme or host counts as another origin and gets no credentials.
        assertNull(client.authHeader("http://books.local:9090/opds", "GET"))
        assertNull(client.authHeader("https://books.local:8080/opds", "GET"))
        assertNull(client.authHeader("http://elsewhere.local:8080/opds", "GET"))
    }
}
