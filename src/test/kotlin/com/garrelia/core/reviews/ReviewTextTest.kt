package com.garrelia.core.reviews

import kotlin.test.Test
import kotlin.test.assertEquals

/** A friend's review body, written with rich text, as the Reviews section shows it. */
class ReviewTextTest {
    @Test
    fun `tags go, breaks become lines and entities their characters, once`() {
        assertEquals(
            "A fine guide & a quick read.\nSecond line <3 — &lt;b&gt;",
            HtmlStripper.toPlainText("<p>A <b>fine</b> guide &amp; a quick read.<br/>  Second line &lt;3 &#x2014; &amp;lt;b&amp;gt;</p>"),
        )
    }
}
