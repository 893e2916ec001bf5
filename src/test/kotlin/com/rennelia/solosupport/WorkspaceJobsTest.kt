package com.rennelia.solosupport

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.rennelia.solosupport.remote.RemoteKeyboardInputView
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import org.webrtc.StubWebRtc

/** The workspace jobs, each through MainActivity as a technician runs it. */
class WorkspaceJobsTest : AppTest() {
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    private fun absent(text: String) =
        assertTrue("$text should not be shown", compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())

    /** A dashboard tile: its count sits beside its label. */
    private fun stat(label: String, value: String) = waitUntilShown(hasText(value) and hasAnySibling(hasText(label)))

    private fun waitUntilShown(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun search(query: String) {
        val field = compose.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput(query)
    }

    @Test
    fun dashboard() {
        signIn("tech@northwind.example", "tech-password-1", landsOn = "Northwind Support")
        // Three openable sessions, five reachable devices, three requests.
        stat("Live", "3")
        stat("Online", "5")
        stat("Queue", "3")
        panel(1)
        waitFor("3 active")
        waitFor("Ida's laptop")
        waitFor("Home PC")
        panel(2)
        waitFor("3 open")
        waitFor("Printer queue stuck after update")
        waitFor("VPN drops on hotel Wi-Fi")
        panel(3)
        waitFor("2 ready")
        waitFor("acct-laptop-3")
        absent("imaging-mac.brightline.lan")
        // The Mac's host agent comes online; Refresh shows it ready to start.
        hosts.setDeviceStatus("dev-lab-mac", "online")
        compose.onNode(hasContentDescription("Refresh") and hasClickAction()).performClick()
        panel(0)
        stat("Online", "6")
        panel(3)
        waitFor("3 ready")
        waitFor("imaging-mac.brightline.lan")
    }

    /** Scrolls the dashboard to one of its panels: 0 counts, 1 live sessions, 2 requests, 3 ready devices. */
    private fun panel(index: Int) = compose.onNode(hasScrollToIndexAction()).performScrollToIndex(index)

    @Test
    fun devices() {
        signIn("tech@northwind.example", "tech-password-1", landsOn = "Northwind Support")
        tap("Devices")
        waitFor("Managed 5")
        waitFor("Quick Support 2")
        waitFor("frontdesk-01.brightline.lan")
        waitFor("Pinecrest file server")
        type("Search devices", "kiosk")
        waitFor("kiosk-02")
        waitFor("Customer: Unassigned", substring = true)
        gone("frontdesk-01.brightline.lan")
        search("no such computer")
        waitFor("No matching devices.")
        tap("Quick Support 2")
        waitFor("Ida's laptop")
        waitFor("Home PC")
        // A plain technician cannot remove devices.
        absent("Remove device")
        tap("Settings")
        tap("Sign out")

        signIn("admin@northwind.example", "admin-password-1", landsOn = "Northwind Support")
        tap("Devices")
        // The file server is locked against removal: the control plane answers 409.
        type("Search devices", "file server")
        tap("Remove device")
        waitFor("Remove Pinecrest file server?")
        tap("Remove")
        waitFor("A new session started. Review the device and try removing it again.")
        waitFor("Pinecrest file server")
        assertTrue(hosts.hasDevice("dev-fileserver"))
        // The front desk PC goes, with its live session.
        search("frontdesk")
        tap("Remove device")
        tap("Remove")
        waitFor("No matching devices.")
        waitFor("Managed 4")
        assertFalse(hosts.hasDevice("dev-frontdesk"))
        assertNull(hosts.sessionStatus("ses-frontdesk-active"))
    }

    @Test
    fun sessions() {
        signIn("tech@northwind.example", "tech-password-1", landsOn = "Northwind Support")
        tap("Sessions")
        waitFor("All sessions")
        waitFor("frontdesk-01.brightline.lan")
        waitFor("Ida's laptop")
        waitFor("Home PC")
        waitFor("imaging-mac.brightline.lan")
        waitFor("Ended")
        assertEquals(3, compose.onAllNodesWithContentDescription("Open remote").fetchSemanticsNodes().size)
        // The ended session offers nothing; a tap on it stays on the list.
        assertTrue(compose.onAllNodes(hasText("imaging-mac.brightline.lan") and hasClickAction()).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("imaging-mac.brightline.lan").performClick()
        compose.waitForIdle()
        absent("TOOLS")
        tap("Ida's laptop")
        tap("SESSION")
        waitFor("Host agent joined")
        tap("Close")
        waitFor("All sessions")
    }

    @Test
    fun startUnattended() {
        signIn("tech@northwind.example", "tech-password-1", landsOn = "Northwind Support")
        tap("Devices")
        type("Search devices", "imaging")
        waitFor("imaging-mac.brightline.lan")
        button("Start unattended").assertIsNotEnabled()
        search("acct")
        waitFor("acct-laptop-3")
        tap("Start unattended")
        tap("SESSION")
        waitFor("acct-laptop-3")
        waitFor("Host agent joined")
        tap("Close")
        // The new session is on the control plane's list.
        waitFor("All sessions")
        waitFor("acct-laptop-3")
    }

    @Test
    fun remoteSession() {
        StubWebRtc.reset()
        signIn("tech@northwind.example", "tech-password-1", landsOn = "Northwind Support")
        tap("Sessions")
        // An unattended session opens through a wake of its host agent.
        tap("frontdesk-01.brightline.lan")
        tap("SESSION")
        waitFor("Host agent joined")
        waitFor("Video frame received")
        val frontDesk = StubWebRtc.latestPeerConnection()
        assertTrue(StubWebRtc.iceServers().any { "stun:stun.controlplane.example:3478" in it.urls })
        val signalling = hosts.wsMessages("ses-frontdesk-active").map { it["type"]!!.jsonPrimitive.content }
        assertTrue(signalling.containsAll(listOf("session.join", "session.offer", "session.answer", "session.ice-candidate")))

        // Paste before the host said it can paste only explains why.
        tap("TOOLS")
        tap("Paste")
        waitFor("Update the Host Agent to use standard copy and paste")
        StubWebRtc.sendFromPeer(
            "input",
            """{"type":"display.info","clipboardPaste":true,"displays":[""" +
                """{"index":0,"name":"Main","width":1920,"height":1080,"primary":true},""" +
                """{"index":1,"name":"Side","width":1280,"height":1024,"x":1920}]}""",
        )
        waitFor("Side")

        // Touch: a tap clicks where it lands, in the display's pixels. Mouse: where the pointer is.
        tapVideo()
        val down = sent(frontDesk, "mouse-down").single()
        assertEquals("left", down.getString("button"))
        assertTrue(down.getDouble("x") in 0.0..1919.0 && down.getDouble("y") in 0.0..1079.0)
        assertEquals(1, sent(frontDesk, "mouse-up").size)
        tap("Mouse")
        tapVideo()
        val again = sent(frontDesk, "mouse-down", count = 2).last()
        assertEquals(down.getDouble("x"), again.getDouble("x"), 0.0)
        assertEquals(down.getDouble("y"), again.getDouble("y"), 0.0)

        // Keyboard text and host keys become key presses.
        tap("Keyboard")
        scenario!!.onActivity { activity ->
            activity.window.decorView.keyboardView()!!.onCreateInputConnection(EditorInfo()).commitText("ok", 1)
        }
        tap("Esc")
        val keys = sent(frontDesk, "key-up", count = 3).map { it.getInt("key_code") }
        assertEquals(listOf(79, 75, 27), keys)
        assertEquals(listOf(79, 75, 27), sent(frontDesk, "key-down").map { it.getInt("key_code") })

        // Paste sends the Android clipboard; a display button switches the host's display.
        clipboard().setPrimaryClip(ClipData.newPlainText("test", "from android"))
        tap("Paste")
        val paste = sent(frontDesk, "clipboard").single()
        assertEquals("from android", paste.getString("text"))
        assertTrue(paste.getBoolean("paste"))
        tap("Side")
        assertEquals(1, sent(frontDesk, "display.set_active").single().getInt("index"))

        // What the host reports reaches the screen and the Android clipboard.
        StubWebRtc.sendFromPeer(
            "input",
            """{"type":"system.info","system":{"hostname":"FRONTDESK-01","osFamily":"Windows",""" +
                """"osVersion":"11 23H2","userName":"reception","cpuBrand":"Intel Core i5-12500","monitorCount":2}}""",
        )
        StubWebRtc.sendFromPeer("input", """{"type":"clipboard","text":"from host"}""")
        tap("SESSION")
        waitFor("FRONTDESK-01")
        waitFor("Windows 11 23H2")
        tap("PEOPLE")
        waitFor("reception")
        compose.waitUntil(15_000) {
            clipboard().primaryClip?.getItemAt(0)?.text?.toString() == "from host"
        }

        // The switcher refreshes, connects another device and switches between open sessions.
        tap("Sessions")
        waitFor("Switch session")
        tap("Another device")
        waitFor("acct-laptop-3")
        absent("imaging-mac.brightline.lan")
        hosts.setDeviceStatus("dev-lab-mac", "online")
        tap("Refresh")
        waitFor("imaging-mac.brightline.lan")
        tap("acct-laptop-3")
        gone("Switch session")
        waitFor("acct-laptop-3")
        webRtc { StubWebRtc.latestPeerConnection() !== frontDesk }
        val laptop = StubWebRtc.latestPeerConnection()
        tap("Sessions")
        tap("frontdesk-01.brightline.lan")
        gone("acct-laptop-3")
        // Input goes to the selected session only.
        tap("TOOLS")
        tap("Tab")
        assertEquals(9, sent(frontDesk, "key-down", count = 4).last().getInt("key_code"))
        assertTrue(sentNow(laptop, "key-down").isEmpty())

        // End session ends it on the control plane; the other session stays open.
        tap("SESSION")
        tap("End session")
        compose.waitUntil(15_000) { hosts.sessionStatus("ses-frontdesk-active") == "ended" }
        waitFor("acct-laptop-3")
        // Wake reconnects the unattended session on a new peer connection.
        tap("Wake")
        webRtc { StubWebRtc.latestPeerConnection() !== laptop }
        waitFor("Host agent joined")
        waitFor("Video frame received")
        tap("Close")
        waitFor("All sessions")
        webRtc { StubWebRtc.isClosed() }
    }

    /** Waits for WebRTC work: the stand-in's thread, then the main looper. */
    private fun webRtc(condition: () -> Boolean) = compose.waitUntil(15_000) {
        StubWebRtc.flush()
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** The [type] messages the app sent on [connection]'s input channel, once there are [count]. */
    private fun sent(connection: PeerConnection, type: String, count: Int = 1): List<JSONObject> {
        webRtc { sentNow(connection, type).size >= count }
        return sentNow(connection, type)
    }

    private fun sentNow(connection: PeerConnection, type: String) =
        StubWebRtc.sentMessages(connection, "input").map(::JSONObject).filter { it.optString("type") == type }

    /** Taps the middle of the video stage, between the header and the sheet's tabs. */
    private fun tapVideo() {
        val top = button("Close").getBoundsInRoot().bottom
        val bottom = compose.onNodeWithText("TOOLS").getBoundsInRoot().top
        compose.onAllNodes(isRoot())[0].performTouchInput {
            click(Offset(centerX, ((top + bottom) / 2).toPx()))
        }
        compose.waitForIdle()
    }

    private fun View.keyboardView(): RemoteKeyboardInputView? = when (this) {
        is RemoteKeyboardInputView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).keyboardView() }
        else -> null
    }

    private fun clipboard(): ClipboardManager =
        ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(ClipboardManager::class.java)!!
}
