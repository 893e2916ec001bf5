/*
 * Runs the technician side of a remote-support session: it builds a receive-only WebRTC peer
 * connection, connects to signaling over an OkHttp WebSocket, and renders the host's video while
 * sending input over data channels. start() initializes the peer, opens the socket and starts the
 * stats loop. The socket's onOpen sends the join and starts the heartbeat. A client join triggers
 * the offer, and the answer and ICE candidates then arrive over the socket. Callbacks come from
 * OkHttp and WebRTC threads and are mostly moved to the main thread through mainHandler. close()
 * tears everything down once, guarded by the closed flag.
 */
package com.rennelia.solosupport.remote

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.rennelia.solosupport.data.ControlPlaneClient
import com.rennelia.solosupport.data.IceServer
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * One instance serves one session and one connection attempt: after close() the scope is cancelled
 * and the factory is disposed, so a new session needs a new instance.
 */
class TechnicianWebRtcSession(
    private val context: Context,
    private val sessionId: String,
    private val renderer: RemoteVideoRenderer,
    private val controlPlaneClient: ControlPlaneClient,
    private val accessTokenProvider: suspend () -> String,
    private val listener: RemoteSessionListener,
    private val httpClient: OkHttpClient = ControlPlaneClient.defaultHttpClient,
) {
    /**
     * Used to move WebRTC, OkHttp and data-channel callbacks onto the main thread before they
     * touch listener or track state.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed loop (heartbeat, stats, host-wait status) from cancelling the
     * others. Main.immediate runs launches already on the main thread without a re-dispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var peerConnection: PeerConnection? = null
    private var factory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    /**
     * Set from OkHttp's thread in onOpen too, which can run before newWebSocket returns.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    private var inputChannel: DataChannel? = null
    private var pointerChannel: DataChannel? = null
    /**
     * Read and written only while holding the pendingRemoteIce lock, because the answer callback
     * and the socket thread both use it.
     */
    private var remoteDescriptionSet = false
    /**
     * Candidates that arrive before the answer is applied wait here and are added in arrival order
     * by drainRemoteIce.
     */
    private val pendingRemoteIce = mutableListOf<IceCandidate>()
    /**
     * Set once by close(). Loops, callbacks and posted tasks check it so that work already in
     * flight stops touching disposed objects.
     */
    private val closed = AtomicBoolean(false)
    /**
     * These three flags track the join handshake. offerSent stops repeated client joins from
     * starting a second negotiation.
     */
    private var clientJoined = false
    private var technicianJoined = false
    private var offerSent = false
    /**
     * Key codes and button names whose down event was sent and whose up event has not been.
     * releaseInput walks these sets to send the matching up events.
     */
    private val pressedKeys = linkedSetOf<Int>()
    private val pressedMouseButtons = linkedSetOf<String>()
    private val activity = RemoteSessionActivity()
    private val streamHealth = StreamHealth()
    /**
     * Becomes true on the first decoded frame and is never reset. After that, ICE state changes
     * are logged but no longer posted as status.
     */
    private var firstFrameReceived = false
    /**
     * Written on the data-channel thread when display.info is handled. Read by the stats task to
     * add supportsNativeCoordinates to health messages.
     */
    @Volatile
    private var hasDisplayMetadata = false
    @Volatile
    private var clipboardPasteSupported = false
    /**
     * The track now rendered, the sink attached to it, and its position in remoteVideoTracks. The
     * sink is kept so it can be removed from the same track on switch or close.
     */
    private var activeVideoTrack: VideoTrack? = null
    private var activeVideoSink: VideoSink? = null
    private var activeTrackIndex = -1
    /**
     * The display the user asked for. It is kept even when fewer tracks exist yet, so a track that
     * arrives later is picked again against it.
     */
    private var activeDisplayIndex = 0
    /**
     * signalingToken is the token the server last accepted. pendingSignalingToken holds a
     * refreshed token until the server confirms it with an accepted auth-refresh.
     */
    private var signalingToken: String? = null
    private var pendingSignalingToken: String? = null
    /**
     * Tracks in arrival order. Their position is the display index used by selectRemoteVideoTrack.
     * The id set drops the same track when both onAddTrack and onTrack report it.
     */
    private val remoteVideoTracks = mutableListOf<VideoTrack>()
    private val remoteVideoTrackIds = linkedSetOf<String>()

    /**
     * The steps must run in order: openSignaling needs the peer connection to exist, because
     * socket messages lead to offers and candidates. Failures other than cancellation end the
     * session through listener.onEnded.
     */
    fun start() {
        scope.launch {
            try {
                Log.i(TAG, "Starting remote session $sessionId")
                listener.onStatus("Preparing secure remote session")
                initializePeer()
                openSignaling()
                startStreamHealth()
                // Turns a close() that happened during the suspend calls into a cancellation
                // rather than a normal return.
                currentCoroutineContext().ensureActive()
            } catch (error: Throwable) {
                // If the scope was cancelled by close(), this rethrows cancellation, so a teardown
                // failure is not reported as a start failure.
                currentCoroutineContext().ensureActive()
                if (error is CancellationException) throw error
                Log.e(TAG, "Remote session start failed", error)
                postEnded(error.message ?: "remote-session-start-failed")
            }
        }
    }

    /**
     * The compareAndSet makes only the first call do anything. The order matters: the end notice
     * and input releases go out while the socket and channels are still open, and the sinks are
     * removed before the peer connection and factory are disposed.
     */
    fun close(reason: String = "viewer-closed", notifyPeer: Boolean = true) {
        if (!closed.compareAndSet(false, true)) return
        Log.i(TAG, "Closing remote session reason=$reason notifyPeer=$notifyPeer")

        // The send is wrapped so a socket already failing cannot stop the teardown below.
        if (notifyPeer) {
            runCatching {
                webSocket?.send(
                    JSONObject()
                        .put("type", "session.ended")
                        .put("sessionId", sessionId)
                        .put("from", "android-technician")
                        .put("payload", JSONObject().put("reason", reason))
                        .toString(),
                )
            }
        }

        // Must come before the channels are closed, because send() drops everything once a channel
        // is not OPEN.
        releaseInput()
        // 1000 is the WebSocket normal-closure code. Clearing the field afterwards makes any later
        // sendSignaling a no-op.
        webSocket?.close(1000, reason)
        webSocket = null
        clipboardPasteSupported = false

        inputChannel?.close()
        pointerChannel?.close()
        inputChannel = null
        pointerChannel = null
        activeVideoSink?.let { sink ->
            activeVideoTrack?.removeSink(sink)
        }
        activeVideoSink = null
        activeVideoTrack = null
        remoteVideoTracks.clear()
        remoteVideoTrackIds.clear()

        // The peer connection is closed and disposed before the factory that created it is
        // disposed.
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null

        factory?.dispose()
        factory = null

        runCatching {
            renderer.release()
        }
        // The renderer was initialized with this EGL context, so it is released first.
        eglBase?.release()
        eglBase = null
        // Cancelling last stops the heartbeat, stats and host-wait coroutines. Their loops also
        // check closed, because delay only resumes on the main thread.
        scope.cancel()
    }

    fun setActive(selected: Boolean) {
        // Input is released before the activity is deselected, because send() drops messages once
        // the activity is inactive and the key-up and mouse-up events would be lost.
        if (!selected) releaseInput()
        activity.select(selected)
    }

    /**
     * Sends the matching up event for every key and mouse button still recorded as pressed, so the
     * host is not left with stuck input.
     */
    fun releaseInput() {
        releaseKeys()
        // Iterates a copy because sendMouseUp removes entries from the set.
        pressedMouseButtons.toList().forEach { button -> sendMouseUp(button) }
    }

    /**
     * Pointer moves prefer the unordered channel with no retransmits, and fall back to
     * inputChannel if it is null. They are dropped once more than
     * POINTER_BUFFER_DROP_THRESHOLD_BYTES are queued, so moves that fell behind are skipped rather
     * than queued.
     */
    fun sendPointerMove(x: Double, y: Double) {
        send(pointerChannel ?: inputChannel, InputEvents.mouseMove(x, y), dropIfBuffered = true)
    }

    /**
     * Goes over the ordered, reliable channel without the buffer check, for a position that must
     * reach the host.
     */
    fun sendPointerMoveReliable(x: Double, y: Double) {
        send(inputChannel, InputEvents.mouseMove(x, y))
    }

    /**
     * The button is recorded only when the activity is active, so a later releaseInput sends
     * mouse-up just for presses that were sent.
     */
    fun sendMouseDown(button: String, x: Double? = null, y: Double? = null) {
        if (!activity.active) return
        pressedMouseButtons += button
        send(
            inputChannel,
            InputEvents.mouseButton("mouse-down", button, x, y),
        )
    }

    /**
     * Unlike mouse-down, this has no activity check before removing the button. The send itself is
     * still dropped by send() when inactive.
     */
    fun sendMouseUp(button: String, x: Double? = null, y: Double? = null) {
        pressedMouseButtons -= button
        send(
            inputChannel,
            InputEvents.mouseButton("mouse-up", button, x, y),
        )
    }

    fun sendScroll(delta: Int, x: Double? = null, y: Double? = null) {
        send(inputChannel, InputEvents.scroll(delta, x, y))
    }

    /**
     * Ctrl+C or Ctrl+X (or with Win held) become a clipboard.copy request, but only when the host
     * advertised clipboardPaste. Otherwise they pass through as plain keys. Example: Ctrl (17) is
     * held and C (67) is pressed. releaseKeys sends key-up for 17, then clipboard.copy with
     * cut=false goes out, and no key-down for 67 is sent.
     */
    fun sendKeyDown(keyCode: Int) {
        if (!activity.active) return
        // Host key codes: 67 C, 88 X, 86 V, 16 Shift, 17 Ctrl, 18 Alt, 91/92 Win, 93 Menu.
        if ((keyCode == 67 || keyCode == 88) &&
            (pressedKeys.contains(17) || pressedKeys.contains(91)) &&
            clipboardPasteSupported
        ) {
            releaseKeys()
            send(
                inputChannel,
                JSONObject()
                    .put("type", "clipboard.copy")
                    .put("cut", keyCode == 88)
                    .toString(),
            )
            return
        }
        // Ctrl+V or Win+V is always intercepted, even without clipboard support. The held
        // modifiers are released first, then pasteClipboard either sends the local text or posts
        // the update notice.
        if (keyCode == 86 &&
            (pressedKeys.contains(17) || pressedKeys.contains(91))
        ) {
            releaseKeys()
            pasteClipboard()
            return
        }
        // A repeated key-down for a modifier already held is dropped. Other keys send key-down
        // again on each call.
        if (keyCode in listOf(16, 17, 18, 91, 92, 93) && pressedKeys.contains(keyCode)) {
            return
        }
        pressedKeys += keyCode
        send(inputChannel, InputEvents.key("key-down", keyCode))
    }

    /**
     * Sends key-up only for keys recorded as pressed, so an up event for a key whose down was
     * never sent is swallowed.
     */
    fun sendKeyUp(keyCode: Int) {
        if (!pressedKeys.remove(keyCode)) return
        send(inputChannel, InputEvents.key("key-up", keyCode))
    }

    private fun releaseKeys() {
        pressedKeys.toList().forEach { keyCode -> sendKeyUp(keyCode) }
    }

    /**
     * Reads the first item of the local clipboard as text and sends it for the host to paste. An
     * empty or missing clipboard returns without releasing keys or sending anything.
     */
    fun pasteClipboard() {
        if (!activity.active) return
        if (!clipboardPasteSupported) {
            postStatus("Update the Host Agent to use standard copy and paste")
            return
        }
        val text = context.getSystemService(ClipboardManager::class.java)
            ?.primaryClip
            ?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            ?: return
        // Held modifiers are released so the host does not combine them with the pasted text.
        releaseKeys()
        send(
            inputChannel,
            JSONObject()
                .put("type", "clipboard")
                .put("text", text)
                .put("paste", true)
                .toString(),
        )
    }

    fun sendHostKey(keyCode: Int, pressed: Boolean) {
        if (pressed) sendKeyDown(keyCode) else sendKeyUp(keyCode)
    }

    /**
     * Turns a text edit into a sequence of host key presses and releases. Each one goes through
     * sendKeyDown and sendKeyUp, so the clipboard shortcuts and modifier dedup also apply to it.
     */
    fun sendTextEdit(edit: RemoteTextEdit) {
        RemoteKeyboardEncoder.keyEventsForEdit(edit).forEach { event ->
            sendHostKey(event.keyCode, event.pressed)
        }
    }

    /**
     * A null index selects track 0 locally, but null is passed to the host unchanged in the
     * display-switch event.
     */
    fun switchDisplay(index: Int?) {
        activeDisplayIndex = index ?: 0
        selectRemoteVideoTrack(activeDisplayIndex)
        send(inputChannel, InputEvents.displaySwitch(index))
    }

    /**
     * Builds the EGL context, renderer, factory, peer connection, receive transceivers and data
     * channels. The factory needs eglBase, and the peer connection needs the factory, so these
     * steps cannot be reordered.
     */
    private suspend fun initializePeer() {
        initializeFactory(context.applicationContext)

        val token = accessTokenProvider()
        // A failure to fetch ICE servers does not abort the session. Any non-cancellation error
        // falls back to a single public STUN server without credentials.
        val iceServers = try {
            val servers = controlPlaneClient.getIceServers(token).iceServers
            currentCoroutineContext().ensureActive()
            servers
        } catch (error: Throwable) {
            currentCoroutineContext().ensureActive()
            if (error is CancellationException) throw error
            listOf(IceServer(listOf("stun:stun.l.google.com:19302")))
        }.map { iceServer ->
            PeerConnection.IceServer.builder(iceServer.urls).apply {
                // Credentials are set if either value is present, and a missing one becomes an
                // empty string.
                if (!iceServer.username.isNullOrBlank() || !iceServer.credential.isNullOrBlank()) {
                    setUsername(iceServer.username.orEmpty())
                    setPassword(iceServer.credential.orEmpty())
                }
            }.createIceServer()
        }

        // The same EGL context is shared by the renderer and the hardware codec factories.
        eglBase = EglBase.create()
        renderer.init(eglBase!!.eglBaseContext)
        renderer.setMirror(false)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)

        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(
                    eglBase!!.eglBaseContext,
                    true,
                    true,
                ),
            )
            .setVideoDecoderFactory(
                DefaultVideoDecoderFactory(eglBase!!.eglBaseContext),
            )
            .createPeerConnectionFactory()

        // Unified Plan is needed for the per-transceiver setup below. The candidate pool lets ICE
        // gathering start before the offer is created.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceCandidatePoolSize = 4
        }

        peerConnection = factory!!.createPeerConnection(rtcConfig, PeerObserver())
            ?: error("Could not create WebRTC peer connection.")

        // One receive-only video transceiver per possible display, so the offer asks the host for
        // up to MAX_DISPLAYS video tracks.
        repeat(MAX_DISPLAYS) {
            peerConnection?.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                ),
            )
        }

        // Only the input channel gets an observer, so host messages (clipboard, system and display
        // info) are read from it alone.
        inputChannel = peerConnection?.createDataChannel(
            "input",
            DataChannel.Init().apply { ordered = true },
        )?.also(::registerInputChannel)
        // An unordered channel with zero retransmits: a lost pointer move is never resent, and a
        // late one does not hold up later ones.
        pointerChannel = peerConnection?.createDataChannel(
            "pointer",
            DataChannel.Init().apply {
                ordered = false
                maxRetransmits = 0
            },
        )

        Log.i(TAG, "Peer connection initialized with ${iceServers.size} ICE server(s)")
        listener.onStatus("Connecting to host agent")
    }

    /**
     * The URL is built from the token. The same token is kept so the heartbeat can tell when the
     * provider returns a new one.
     */
    private suspend fun openSignaling() {
        val token = accessTokenProvider()
        signalingToken = token
        val request = Request.Builder()
            .url(controlPlaneClient.websocketUrl(token))
            .build()

        // Assigned here and again in onOpen. onOpen can run first on the OkHttp thread, and both
        // assign the same socket.
        webSocket = httpClient.newWebSocket(request, SignalingListener())
    }

    private fun joinAsTechnician() {
        Log.i(TAG, "Joining session as android technician")
        sendSignaling(
            JSONObject()
                .put("type", "session.join")
                .put("sessionId", sessionId)
                .put("from", "android-technician")
                .put("payload", JSONObject().put("role", "technician").put("sessionId", sessionId)),
        )
    }

    /**
     * Runs on the main thread every SIGNALING_HEARTBEAT_MS until closed. Each round may send an
     * auth refresh, then always sends a ping.
     */
    private fun startSignalingHeartbeat() {
        scope.launch {
            while (!closed.get()) {
                delay(SIGNALING_HEARTBEAT_MS)
                if (closed.get()) break
                // Failing to refresh the token only skips the auth refresh for that round. The
                // ping is still sent.
                val token = try {
                    val refreshed = accessTokenProvider()
                    currentCoroutineContext().ensureActive()
                    refreshed
                } catch (error: Throwable) {
                    currentCoroutineContext().ensureActive()
                    if (error is CancellationException) throw error
                    null
                }
                // An auth refresh goes out only when the token changed. The new token stays
                // pending until the server replies that it was accepted.
                if (token != null && !closed.get() && token != signalingToken) {
                    pendingSignalingToken = token
                    sendSignaling(
                        JSONObject()
                            .put("type", "session.auth-refresh")
                            .put("sessionId", sessionId)
                            .put("from", "android-technician")
                            .put("payload", JSONObject().put("accessToken", token)),
                    )
                }
                sendSignaling(
                    JSONObject()
                        .put("type", "session.ping")
                        .put("sessionId", sessionId)
                        .put("from", "android-technician")
                        .put("payload", JSONObject().put("source", "android-technician")),
                )
            }
        }
    }

    /**
     * Every two seconds this samples peer statistics and, when streamHealth produces telemetry,
     * sends it to the host over the input channel. The peerConnection identity check drops reports
     * from a connection that was replaced or closed after the request.
     */
    private fun startStreamHealth() {
        scope.launch {
            while (!closed.get()) {
                delay(2_000)
                // Before initializePeer assigns the connection, the loop just waits for the next
                // round.
                val connection = peerConnection ?: continue
                connection.getStats { report ->
                    if (closed.get() || peerConnection !== connection) return@getStats
                    // Each stats entry is flattened into its member map, plus its type and id. A
                    // null result from sample means nothing is sent this round.
                    val telemetry = streamHealth.sample(
                        report.statsMap.values.map { stats ->
                            stats.members + ("type" to stats.type) + ("id" to stats.id)
                        },
                    ) ?: return@getStats
                    // Hand the telemetry to the main thread before touching the input channel.
                    mainHandler.post {
                        val dataChannel = inputChannel
                        if (closed.get() ||
                            peerConnection !== connection ||
                            dataChannel == null ||
                            dataChannel.state() != DataChannel.State.OPEN ||
                            dataChannel.bufferedAmount() >= POINTER_BUFFER_DROP_THRESHOLD_BYTES
                        ) {
                            return@post
                        }
                        // Uses >= here while pointer sends use >. With exactly 4096 bytes
                        // buffered, a pointer move is still sent but the health message is
                        // skipped.
                        val healthMessage = JSONObject(telemetry)
                        if (hasDisplayMetadata) {
                            healthMessage.put("supportsNativeCoordinates", true)
                        }
                        val message = healthMessage.toString()
                        dataChannel.send(
                            DataChannel.Buffer(
                                ByteBuffer.wrap(message.toByteArray(StandardCharsets.UTF_8)),
                                false,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Called on the socket thread when a client joins. offerSent is set before the async
     * createOffer, so a repeated join cannot start a second negotiation. If the peer connection
     * does not exist yet, the flag stays false.
     */
    private fun createAndSendOffer() {
        if (offerSent) {
            Log.i(TAG, "Offer already sent, ignoring duplicate host join")
            return
        }
        val connection = peerConnection ?: return
        offerSent = true
        Log.i(TAG, "Creating WebRTC offer")
        postStatus("Negotiating video stream")
        connection.createOffer(OfferObserver(connection), MediaConstraints())
    }

    /**
     * Applies the host's SDP answer. On success the queued ICE candidates are added. A rejected
     * answer ends the session.
     */
    private fun handleAnswer(payload: JSONObject) {
        val sdp = payload.optString("sdp")
        if (sdp.isBlank()) {
            Log.w(TAG, "Ignoring blank session.answer payload")
            return
        }
        Log.i(TAG, "Received answer from host")
        postStatus("Answer received")

        peerConnection?.setRemoteDescription(
            object : SimpleSdpObserver() {
                override fun onSetSuccess() {
                    // The socket thread queues candidates under the same lock, so none arrives
                    // between the flag and the drain.
                    synchronized(pendingRemoteIce) {
                        remoteDescriptionSet = true
                        Log.i(TAG, "Remote answer set; draining ${pendingRemoteIce.size} queued ICE candidate(s)")
                        drainRemoteIce()
                    }
                    postStatus("Waiting for video")
                }

                override fun onSetFailure(error: String) {
                    Log.e(TAG, "Remote answer rejected: $error")
                    postEnded("answer-rejected: $error")
                }
            },
            SessionDescription(SessionDescription.Type.ANSWER, sdp),
        )
    }

    /**
     * Builds a candidate from the socket payload. A missing sdpMid defaults to "0" and a missing
     * index to 0. It is added at once only after the remote description is set, and queued
     * otherwise.
     */
    private fun handleRemoteIce(payload: JSONObject) {
        val candidate = payload.optString("candidate")
        if (candidate.isBlank()) {
            Log.w(TAG, "Ignoring blank remote ICE payload")
            return
        }

        val ice = IceCandidate(
            payload.optString("sdpMid", "0"),
            payload.optInt("sdpMLineIndex", 0),
            candidate,
        )
        // The same lock guards remoteDescriptionSet and the queue, which makes the check and the
        // add atomic against the drain in handleAnswer.
        synchronized(pendingRemoteIce) {
            if (!remoteDescriptionSet || peerConnection == null) {
                Log.i(TAG, "Queueing remote ICE candidate until answer is set")
                pendingRemoteIce.add(ice)
            } else {
                Log.i(TAG, "Adding remote ICE candidate")
                peerConnection?.addIceCandidate(ice)
            }
        }
    }

    /**
     * Must be called while holding the pendingRemoteIce lock. If the connection is null, the queue
     * is left as it is.
     */
    private fun drainRemoteIce() {
        val connection = peerConnection ?: return
        pendingRemoteIce.forEach(connection::addIceCandidate)
        pendingRemoteIce.clear()
    }

    private fun sendLocalIce(candidate: IceCandidate) {
        Log.i(TAG, "Sending local ICE candidate")
        sendSignaling(
            JSONObject()
                .put("type", "session.ice-candidate")
                .put("sessionId", sessionId)
                .put("from", "android-technician")
                .put(
                    "payload",
                    JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex),
                ),
        )
    }

    /**
     * Fire-and-forget: with no socket, or a rejected send, the message is dropped and only logged
     * as sent=false.
     */
    private fun sendSignaling(payload: JSONObject) {
        val type = payload.optString("type")
        val sent = webSocket?.send(payload.toString()) == true
        Log.i(TAG, "Signaling send $type sent=$sent")
    }

    /**
     * Only text messages are handled. Buffer and state changes are ignored.
     */
    private fun registerInputChannel(channel: DataChannel) {
        channel.registerObserver(
            object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) = Unit

                override fun onStateChange() = Unit

                // The clipboard generation is captured on arrival, so a clipboard reply can later
                // be checked against the selection state it was received under.
                override fun onMessage(buffer: DataChannel.Buffer) {
                    if (buffer.binary) return
                    // The payload is copied out before handleDataChannelMessage runs.
                    val bytes = ByteArray(buffer.data.remaining())
                    buffer.data.get(bytes)
                    handleDataChannelMessage(
                        String(bytes, StandardCharsets.UTF_8),
                        activity.clipboardGeneration(),
                    )
                }
            },
        )
    }

    /**
     * Runs on the data-channel thread. Parse errors are logged and ignored, and so are unknown
     * message types. The return statements leave the whole function, since the runCatching lambda
     * is inlined.
     */
    private fun handleDataChannelMessage(message: String, clipboardGeneration: Long?) {
        runCatching {
            val json = JSONObject(message)
            when (json.optString("type")) {
                "clipboard" -> {
                    // With no generation, the text is discarded. Otherwise it is written to the
                    // local clipboard on the main thread only if the activity still accepts that
                    // generation and the session is open.
                    val generation = clipboardGeneration ?: return
                    // Only a JSON string is accepted. A number, null or missing text is ignored.
                    val text = json.opt("text") as? String ?: return
                    mainHandler.post {
                        if (activity.acceptsClipboard(generation) && !closed.get()) {
                            context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                                ClipData.newPlainText("Remote text", text),
                            )
                        }
                    }
                }
                "clipboard.error" -> postStatus("The remote clipboard is unavailable. Paste was not sent.")
                "system.info" -> {
                    val system = json.optJSONObject("system") ?: return
                    val info = RemoteSystemInfo(
                        hostname = system.optString("hostname"),
                        osFamily = system.optString("osFamily"),
                        osVersion = system.optString("osVersion"),
                        userName = system.optString("userName"),
                        cpuBrand = system.optString("cpuBrand"),
                        monitorCount = system.optInt("monitorCount"),
                    )
                    Log.i(TAG, "Received system.info for ${info.hostname}")
                    mainHandler.post {
                        listener.onSystemInfo(info)
                    }
                }
                "display.info" -> {
                    // A host that omits clipboardPaste is treated as not supporting it. That turns
                    // Ctrl+C/X into plain keys and makes paste show the update notice.
                    clipboardPasteSupported = json.optBoolean("clipboardPaste", false)
                    val displays = parseDisplays(json.optJSONArray("displays"))
                    Log.i(TAG, "Received display.info for ${displays.size} display(s)")
                    hasDisplayMetadata = displays.isNotEmpty()
                    mainHandler.post {
                        listener.onDisplays(displays)
                    }
                }
            }
        }.onFailure { error ->
            Log.w(TAG, "Could not parse data channel message", error)
        }
    }

    /**
     * Always returns at least one display. A missing or empty array gives one primary 1920x1080
     * display at index 0. For entries, missing fields default per position. For example, a bare {}
     * at position 2 becomes index 2, 1920x1080 at (0,0), non-primary, named "Display 2".
     */
    private fun parseDisplays(array: JSONArray?): List<RemoteDisplay> {
        if (array == null || array.length() == 0) {
            return listOf(
                RemoteDisplay(
                    index = 0,
                    width = 1920,
                    height = 1080,
                    primary = true,
                ),
            )
        }

        return buildList {
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                add(
                    RemoteDisplay(
                        index = item.optInt("index", i),
                        width = item.optInt("width", 1920),
                        height = item.optInt("height", 1080),
                        x = item.optInt("x", 0),
                        y = item.optInt("y", 0),
                        primary = item.optBoolean("primary", i == 0),
                        name = item.optString("name", "Display $i"),
                    ),
                )
            }
        }
    }

    /**
     * Every input message passes through here. It is dropped without notice when the activity is
     * inactive, the channel is null or not OPEN, or, for droppable sends, when more than the
     * threshold is buffered.
     */
    private fun send(channel: DataChannel?, payload: String, dropIfBuffered: Boolean = false) {
        if (!activity.active ||
            channel == null ||
            channel.state() != DataChannel.State.OPEN ||
            (dropIfBuffered && channel.bufferedAmount() > POINTER_BUFFER_DROP_THRESHOLD_BYTES)
        ) return
        val buffer = ByteBuffer.wrap(payload.toByteArray(StandardCharsets.UTF_8))
        channel.send(DataChannel.Buffer(buffer, false))
    }

    /**
     * Called on the main thread for both track callbacks. Each new id is appended and the
     * selection is re-run, so the requested display starts rendering once its track arrives.
     */
    private fun attachRemoteVideoTrack(track: VideoTrack, source: String) {
        // A track that arrives after close() belongs to a disposed connection.
        if (closed.get()) return
        if (!remoteVideoTrackIds.add(track.id())) {
            Log.i(TAG, "Ignoring duplicate remote video track ${track.id()} from $source")
            return
        }
        remoteVideoTracks += track
        Log.i(
            TAG,
            "Registered remote video track #${remoteVideoTracks.lastIndex} id=${track.id()} from $source",
        )
        // Re-selecting also switches when the new track makes an index reachable that was clamped
        // before.
        selectRemoteVideoTrack(activeDisplayIndex)
    }

    /**
     * Moves the single rendering sink to the track for a display. An index past the end is
     * clamped. Example: two tracks and displayIndex 3 give index 1.
     */
    private fun selectRemoteVideoTrack(displayIndex: Int) {
        if (remoteVideoTracks.isEmpty()) return
        val index = displayIndex.coerceIn(0, remoteVideoTracks.lastIndex)
        // Skips the switch when the same track is already rendering, which avoids a second sink on
        // it.
        if (activeTrackIndex == index && activeVideoTrack != null) return
        activeVideoSink?.let { sink -> activeVideoTrack?.removeSink(sink) }
        val track = remoteVideoTracks[index]
        // A fresh sink for each switch restarts its frame count, so the first frame of each
        // switched track is logged.
        val sink = RenderingVideoSink(track.id(), index)
        Log.i(TAG, "Rendering remote video track #$index id=${track.id()} for display $displayIndex")
        activeVideoTrack = track
        activeVideoSink = sink
        activeTrackIndex = index
        track.setEnabled(true)
        track.addSink(sink)
        postStatus("Video track ready")
    }

    private companion object {
        const val TAG = "SoLoTechWebRTC"
        const val MAX_DISPLAYS = 4
        const val SIGNALING_HEARTBEAT_MS = 10_000L
        const val POINTER_BUFFER_DROP_THRESHOLD_BYTES = 4_096L
        const val HOST_WAIT_STATUS_DELAY_MS = 5_000L

        /**
         * Process-wide, so the WebRTC library is initialized once even when several sessions are
         * created.
         */
        val WEBRTC_INITIALIZED = AtomicBoolean(false)

        fun initializeFactory(context: Context) {
            if (!WEBRTC_INITIALIZED.compareAndSet(false, true)) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions(),
            )
        }
    }

    private inner class PeerObserver : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

        /**
         * Runs on a WebRTC thread.
         */
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.i(TAG, "ICE connection state ${state.name}")
            if (!firstFrameReceived) postStatus("ICE ${state.name.lowercase()}")
            // Only FAILED and CLOSED end the session, while DISCONNECTED is left to recover.
            // A close started by close() is not reported as a session end.
            if (!closed.get() &&
                (state == PeerConnection.IceConnectionState.FAILED ||
                    state == PeerConnection.IceConnectionState.CLOSED)
            ) {
                postEnded("ice-${state.name.lowercase()}")
            }
        }

        /**
         * Only CONNECTED posts a status. Other peer states are just logged.
         */
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            Log.i(TAG, "Peer connection state ${newState.name}")
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                postStatus("Waiting for video")
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit

        override fun onIceCandidate(candidate: IceCandidate) {
            sendLocalIce(candidate)
        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

        override fun onAddStream(stream: MediaStream) = Unit

        override fun onRemoveStream(stream: MediaStream) = Unit

        override fun onDataChannel(channel: DataChannel) = Unit

        override fun onRenegotiationNeeded() = Unit

        /**
         * onAddTrack and onTrack can both report the same track. The id set in
         * attachRemoteVideoTrack keeps only the first.
         */
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            val track = receiver.track()
            // Tracks are kept on the main thread, where display switches and close() run.
            if (track is VideoTrack) mainHandler.post { attachRemoteVideoTrack(track, "onAddTrack") }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track()
            if (track is VideoTrack) mainHandler.post { attachRemoteVideoTrack(track, "onTrack") }
        }
    }

    /**
     * Holds the connection the offer was created on, so the local description is set on that same
     * instance.
     */
    private inner class OfferObserver(
        private val connection: PeerConnection,
    ) : SimpleSdpObserver() {
        /**
         * The offer is set as the local description first, and only on success is its SDP sent as
         * session.offer. A failure at either step ends the session.
         */
        override fun onCreateSuccess(description: SessionDescription) {
            Log.i(TAG, "Offer created")
            connection.setLocalDescription(
                object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        Log.i(TAG, "Local offer set; sending session.offer")
                        sendSignaling(
                            JSONObject()
                                .put("type", "session.offer")
                                .put("sessionId", sessionId)
                                .put("from", "android-technician")
                                .put(
                                    "payload",
                                    JSONObject()
                                        .put("sdp", description.description)
                                        .put("role", "technician")
                                        .put("sessionId", sessionId),
                                ),
                        )
                    }

                    override fun onSetFailure(error: String) {
                        Log.e(TAG, "Local offer set failed: $error")
                        postEnded("local-offer-set-failed: $error")
                    }
                },
                SessionDescription(SessionDescription.Type.OFFER, description.description),
            )
        }

        override fun onCreateFailure(error: String) {
            Log.e(TAG, "Offer create failed: $error")
            postEnded("offer-create-failed: $error")
        }
    }

    private inner class SignalingListener : WebSocketListener() {
        /**
         * Called on an OkHttp thread. The join must follow the socket assignment, since
         * sendSignaling reads the field.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "Signaling connected with HTTP ${response.code}")
            this@TechnicianWebRtcSession.webSocket = webSocket
            postStatus("Joining remote session")
            joinAsTechnician()
            startSignalingHeartbeat()
        }

        /**
         * Messages are handled on the OkHttp thread. A malformed message is logged and ignored,
         * and an unknown type falls through the when without effect.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            runCatching {
                val message = JSONObject(text)
                Log.i(TAG, "Signaling receive ${message.optString("type")}")
                when (message.optString("type")) {
                    "session.joined" -> {
                        // A missing payload or role falls into the else branch with a null role.
                        val joinedRole = message.optJSONObject("payload")?.optString("role")
                        when (joinedRole) {
                            "technician" -> {
                                technicianJoined = true
                                postStatus(if (clientJoined) "Host agent joined" else "Waiting for host agent")
                                // If the host has not joined after HOST_WAIT_STATUS_DELAY_MS, the
                                // waiting status is posted again.
                                scope.launch {
                                    delay(HOST_WAIT_STATUS_DELAY_MS)
                                    if (!closed.get() && !clientJoined) {
                                        postStatus("Waiting for host agent")
                                    }
                                }
                            }
                            "client" -> {
                                // A client join starts negotiation. createAndSendOffer ignores
                                // repeats.
                                clientJoined = true
                                postStatus("Host agent joined")
                                createAndSendOffer()
                            }
                            else -> {
                                Log.w(TAG, "Joined session with unknown role '$joinedRole'")
                                postStatus("Joined remote session")
                            }
                        }
                    }
                    "session.answer" -> handleAnswer(message.optJSONObject("payload") ?: JSONObject())
                    "session.ice-candidate" -> handleRemoteIce(message.optJSONObject("payload") ?: JSONObject())
                    "session.ended" -> postEnded(
                        message.optJSONObject("payload")?.optString("reason") ?: "session-ended",
                    )
                    "session.auth-refresh" -> {
                        // A missing or false accepted flag leaves both tokens unchanged, so the
                        // next heartbeat that sees a different token sends the refresh again.
                        val accepted = message.optJSONObject("payload")?.optBoolean("accepted") == true
                        if (accepted) {
                            signalingToken = pendingSignalingToken ?: signalingToken
                            pendingSignalingToken = null
                        }
                    }
                }
            }.onFailure { error ->
                Log.w(TAG, "Could not process signaling message", error)
            }
        }

        /**
         * Reports every failure as a session end, and does not check the closed flag.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e(TAG, "Signaling failed HTTP ${response?.code}", t)
            postEnded(t.message ?: "signaling-failed")
        }

        /**
         * A close that comes after close() is not reported. A blank server reason becomes
         * "signaling-closed".
         */
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "Signaling closed code=$code reason=$reason")
            if (!closed.get()) {
                postEnded(reason.ifBlank { "signaling-closed" })
            }
        }
    }

    /**
     * Lets the SDP callbacks override only the methods they need. The rest do nothing.
     */
    private open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = Unit
        override fun onSetFailure(error: String) = Unit
    }

    /**
     * Forwards decoded frames to the renderer and marks the first frame for logging and status.
     */
    private inner class RenderingVideoSink(
        private val trackId: String,
        private val trackIndex: Int,
    ) : VideoSink {
        private var frames = 0

        /**
         * Called on the WebRTC decode thread for each frame of the attached track.
         */
        override fun onFrame(frame: VideoFrame) {
            if (frames == 0) {
                firstFrameReceived = true
                Log.i(
                    TAG,
                    "First video frame trackIndex=$trackIndex trackId=$trackId size=${frame.rotatedWidth}x${frame.rotatedHeight}",
                )
                postStatus("Video frame received")
            }
            frames += 1
            renderer.onFrame(frame)
        }
    }

    /**
     * Listener callbacks are always delivered on the main thread, whatever thread reports the
     * status.
     */
    private fun postStatus(message: String) {
        mainHandler.post { listener.onStatus(message) }
    }

    /**
     * Only notifies the listener. It does not call close() itself.
     */
    private fun postEnded(reason: String) {
        mainHandler.post { listener.onEnded(reason) }
    }
}
