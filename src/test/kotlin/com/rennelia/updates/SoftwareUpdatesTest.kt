/*
 * Runs SoftwareUpdates.check against a MockWebServer feed whose URL reaches the code through the
 * solosupport.updatesUrl system property, cleared and shut down after each test. compareVersions
 * is checked on its own, and check must offer a download only for a newer release and turn a
 * failing feed into an IOException with a message for the card.
 */
package com.rennelia.updates

import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoftwareUpdatesTest {
    private val feed = MockWebServer()

    @After
    fun stop() {
        feed.shutdown()
        System.clearProperty("solosupport.updatesUrl")
    }

    /**
     * Each call queues one response and points the property at the feed again.
     */
    private fun serve(response: MockResponse) {
        feed.enqueue(response)
        System.setProperty("solosupport.updatesUrl", feed.url("/updates/android.json").toString())
    }

    @Test
    fun versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 10 beats 9; missing parts count as zero and a -beta suffix
        // is ignored.
        assertTrue(SoftwareUpdates.compareVersions("0.1.10", "0.1.9") > 0)
        assertEquals(0, SoftwareUpdates.compareVersions("0.2", "0.2.0"))
        assertEquals(0, SoftwareUpdates.compareVersions("1.0.0-beta", "1.0.0"))
        assertTrue(SoftwareUpdates.compareVersions("0.1.49", "1.0") < 0)
    }

    @Test
    fun onlyANewerReleaseOffersItsDownload() {
        serve(MockResponse().setBody("""{"latestVersion":"0.1.50","downloadUrl":"https://dl/app.apk"}"""))
        assertEquals(SoftwareUpdates.Result("Version 0.1.50 is available.", "https://dl/app.apk"), SoftwareUpdates.check("0.1.49", false))
        // Though 0.2.0-beta1 compares as newer, no download is offered with the second argument
        // false.
        serve(MockResponse().setBody("""{"latestVersion":"0.2.0-beta1","downloadUrl":"https://dl/beta.apk"}"""))
        assertNull(SoftwareUpdates.check("0.1.49", false).downloadUrl)
        serve(MockResponse().setBody("""{"latestVersion":"0.1.49","downloadUrl":"https://dl/app.apk"}"""))
        assertEquals("You have the latest version (0.1.49).", SoftwareUpdates.check("0.1.49", false).message)
    }

    @Test
    fun aFeedThatFailsThrowsAMessageTheCardCanShow() {
        serve(MockResponse().setResponseCode(503))
        val error = runCatching { SoftwareUpdates.check("0.1.49", false) }.exceptionOrNull()
        assertTrue(error is IOException)
        assertEquals("The update server answered 503. Try again later.", error!!.message)
    }
}
