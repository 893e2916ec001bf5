/*
 * Checks the remote-control input rules under Robolectric, which supplies Android's KeyEvent
 * constants and org.json. Typed text and IME edits become lists of host key presses, pointer,
 * scroll, display and key actions become JSON objects, RemoteSessionActivity tracks which
 * clipboard selection is current, and StreamHealth turns WebRTC stats samples into stream.health
 * reports.
 */
package com.rennelia.solosupport.remote

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteInputRulesTest {
    private fun down(code: Int) = RemoteKeyEvent(code, true)
    private fun up(code: Int) = RemoteKeyEvent(code, false)

    @Test
    fun textIsTypedAsHostKeysWithShiftAroundShiftedCharacters() {
        // Each character is a down then an up; "!" is key 49 with Shift (16) pressed before it and
        // released after.
        assertEquals(
            listOf(down(65), up(65), down(16), down(49), up(49), up(16)),
            RemoteKeyboardEncoder.keyEventsForText("a!"),
        )
        // Characters with no host key are skipped.
        assertEquals(emptyList<RemoteKeyEvent>(), RemoteKeyboardEncoder.keyEventsForText("é"))
        // The edit becomes three presses, each down then up, with the inserted letter between the
        // two deletion keys.
        assertEquals(
            listOf(down(8), up(8), down(66), up(66), down(46), up(46)),
            RemoteKeyboardEncoder.keyEventsForEdit(RemoteTextEdit(insertedText = "b", backspaceCount = 1, deleteCount = 1)),
        )
        assertEquals(65, RemoteKeyboardEncoder.domKeyCodeForAndroid(android.view.KeyEvent.KEYCODE_A))
        assertEquals(112, RemoteKeyboardEncoder.domKeyCodeForAndroid(android.view.KeyEvent.KEYCODE_F1))
        // An Android key with no host code gives null.
        assertNull(RemoteKeyboardEncoder.domKeyCodeForAndroid(android.view.KeyEvent.KEYCODE_VOLUME_UP))
    }

    @Test
    fun inputEventsCarryAPositionOnlyWhenBothCoordinatesAreKnown() {
        // x and y travel as a pair: a known x with a null y sends neither.
        assertFalse(JSONObject(InputEvents.mouseButton("mouse-down", "left", 0.5, null)).has("x"))
        val scroll = JSONObject(InputEvents.scroll(-3, 0.25, 0.75))
        assertEquals(-3, scroll.getInt("delta"))
        assertEquals(0.75, scroll.getDouble("y"), 0.0)
        // A null display index is sent as the string "all", a number as a number.
        assertEquals("all", JSONObject(InputEvents.displaySwitch(null)).getString("index"))
        assertEquals(1, JSONObject(InputEvents.displaySwitch(1)).getInt("index"))
        assertEquals(17, JSONObject(InputEvents.key("key-down", 17)).getInt("key_code"))
    }

    @Test
    fun composingTextIsTypedOnlyWhenCommittedOrFinished() {
        val tracker = RemoteImeEditTracker()
        // Composing text types nothing; a commit types the text and clears the composition, so
        // finishing afterwards types nothing, while finishing an uncommitted composition types it.
        assertEquals(RemoteTextEdit(), tracker.updateComposingText("hel"))
        assertEquals(RemoteTextEdit(insertedText = "hello"), tracker.commitText("hello"))
        assertEquals(RemoteTextEdit(), tracker.finishComposingText())
        tracker.updateComposingText("wor")
        assertEquals(RemoteTextEdit(insertedText = "wor"), tracker.finishComposingText())
    }

    @Test
    fun hostClipboardIsAcceptedOnlyInTheSelectionItArrivedIn() {
        val activity = RemoteSessionActivity()
        // No generation exists before the first selection; selecting again keeps it, deselecting
        // ends it, and a new selection starts a fresh one that refuses clipboard from the old.
        assertNull(activity.clipboardGeneration())
        activity.select(true)
        val first = activity.clipboardGeneration()!!
        activity.select(true)
        assertTrue(activity.acceptsClipboard(first))
        activity.select(false)
        assertFalse(activity.acceptsClipboard(first))
        activity.select(true)
        assertFalse(activity.acceptsClipboard(first))
        assertTrue(activity.acceptsClipboard(activity.clipboardGeneration()!!))
    }

    @Test
    fun streamHealthReportsOnlyNewVideo() {
        val health = StreamHealth()
        fun video(frames: Long, bytes: Long) =
            mapOf<String, Any>("type" to "inbound-rtp", "kind" to "video", "framesDecoded" to frames, "bytesReceived" to bytes)
        assertNull(health.sample(listOf(mapOf("type" to "inbound-rtp", "kind" to "audio", "bytesReceived" to 5L))))
        // Audio-only stats and unchanged video counters give no report, and the unchanged sample
        // does not replace the baseline, so rates run from the sample at 1 000 ms: 60 more frames
        // over 2 000 ms is 30 fps, and 50 000 more bytes is 400 000 bits over 2 s, 200 kbps.
        val first = health.sample(listOf(video(30, 10_000)), nowMs = 1_000)!!
        assertEquals("stream.health", first["type"])
        assertFalse(first.containsKey("fps"))
        assertNull(health.sample(listOf(video(30, 10_000)), nowMs = 3_000))
        val next = health.sample(listOf(video(90, 60_000)), nowMs = 3_000)!!
        assertEquals(30.0, next["fps"] as Double, 0.001)
        assertEquals(200.0, next["kbps"] as Double, 0.001)
    }
}
