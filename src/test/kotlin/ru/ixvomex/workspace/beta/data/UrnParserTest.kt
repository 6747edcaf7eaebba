/*
 * Checks how UrnParser.parseUrl turns avatar URNs into URLs. The gravatar, image and url schemes
 * each produce their own URL form. Unknown schemes, malformed URNs, plain URLs and null give null.
 */
package ru.ixvomex.workspace.beta.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UrnParserTest {

    private val base = "https://workspace.test"

    @Test
    fun avatarUrnsBecomeTheUrlsThatAvatarLoads() {
        assertEquals(
            "https://secure.gravatar.com/avatar/0bc83cb571cd1c50ba6f3e8a78ef1346",
            UrnParser.parseUrl("urn:gravatar:0bc83cb571cd1c50ba6f3e8a78ef1346", base),
        )
        // The query and fragment are dropped, and the image uuid goes into a relative download
        // path that does not start with the base URL passed in.
        assertEquals(
            "/api/workspace/v1/messenger/files/7d444840-9dc0-11d1-b245-5ffdce74fad2/actions/download",
            UrnParser.parseUrl("urn:image:7d444840-9dc0-11d1-b245-5ffdce74fad2?size=64#x", base),
        )
        // The url scheme returns the embedded URL as it is.
        assertEquals(
            "https://cdn.test/a.png",
            UrnParser.parseUrl("urn:url:https://cdn.test/a.png", base),
        )
    }

    @Test
    fun unknownSchemesAndBrokenUrnsGiveNoUrl() {
        assertNull(UrnParser.parseUrl("urn:ftp:somewhere", base))
        // Image URNs need a well-formed uuid.
        assertNull(UrnParser.parseUrl("urn:image:not-a-uuid", base))
        // A scheme with no value after it gives no URL.
        assertNull(UrnParser.parseUrl("urn:gravatar", base))
        assertNull(UrnParser.parseUrl("https://plain.test/a.png", base))
        assertNull(UrnParser.parseUrl(null, base))
    }
}
