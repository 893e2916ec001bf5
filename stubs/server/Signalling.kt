// Stand-in for the control plane's signalling socket (/ws) and for the host agent on the customer's
// computer, used by tests and local runs: relays session messages and answers the technician's offer.
package com.rennelia.solosupport.stubs

import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/**
 * Keeps one room per session id. Envelopes are `{type, sessionId, from, payload}` as
 * TechnicianWebRtcSession sends and reads them. The host agent is a participant of the room
 * without a socket: it joins as role "client" once a technician is there and the device is online,
 * which is what makes the app send its offer.
 */
internal class Signalling(private val state: StandInState, private val lock: Any) {
    private val rooms = HashMap<String, Room>()
    private val seen = HashMap<String, MutableList<JsonObject>>()

    /** ICE credentials and DTLS fingerprint the host agent uses for one session's answer. */
    private class HostAgent(val ufrag: String, val password: String, val fingerprint: String, val port: Int)

    private class Room {
        val peers = LinkedHashMap<Peer, String>()
        var agent: HostAgent? = null
    }

    /** One web socket: the account and workspace its token and query named at the upgrade. */
    private inner class Peer(val userId: String, val tenantId: String, val memberRole: String) : WebSocketListener() {
        var socket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) { socket = webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            socket = webSocket
            receive(this, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            synchronized(lock) { leaveAll(this) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            synchronized(lock) { leaveAll(this) }
    }

    /** The token must be live and the workspace one of the account's; otherwise the upgrade is refused. */
    fun upgrade(call: Call): MockResponse {
        val grant = state.liveGrant(call.query("token").orEmpty())
            ?: apiFailure(401, "invalid_token", "Your session is no longer valid. Sign in again.")
        val membership = state.resolveWorkspace(grant.userId, call.query("workspace"))
            ?: apiFailure(403, "no_workspace", "Choose a workspace to continue.")
        return MockResponse().withWebSocketUpgrade(Peer(grant.userId, membership.tenantId, membership.role))
    }

    fun seen(sessionId: String): List<JsonObject> = seen[sessionId].orEmpty().toList()

    /** Called when the REST API ends a session: everyone in it hears session.ended and the room closes. */
    fun sessionEnded(sessionId: String, reason: String) {
        val room = rooms.remove(sessionId)
        val payload = buildJsonObject { put("reason", reason) }
        if (room == null) {
            record(sessionId, envelope("session.ended", sessionId, "control-plane", payload))
            return
        }
        room.peers.keys.forEach { send(it, "session.ended", sessionId, "control-plane", payload) }
    }

    /** A host agent coming online joins the rooms where technicians wait; one going offline leaves them. */
    fun deviceStatusChanged(deviceId: String) {
        rooms.entries.toList().forEach { (sessionId, room) ->
            if (state.session(sessionId)?.deviceId != deviceId) return@forEach
            if (state.device(deviceId)?.status in ONLINE_DEVICE_STATUSES) {
                if (room.agent == null && room.peers.isNotEmpty()) agentJoins(sessionId, room)
            } else if (room.agent != null) {
                sessionEnded(sessionId, "host-agent-offline")
            }
        }
    }

    private fun receive(peer: Peer, text: String) {
        val message = runCatching { stubJson.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return
        val payload = message.obj("payload") ?: JsonObject(emptyMap())
        val sessionId = message.text("sessionId") ?: payload.text("sessionId") ?: return
        record(sessionId, message)
        val room = rooms[sessionId]
        val joined = room?.peers?.containsKey(peer) == true
        when (message.text("type")) {
            "session.join" -> join(peer, sessionId, payload.text("role") ?: "technician")
            "session.auth-refresh" -> {
                val grant = state.liveGrant(payload.text("accessToken").orEmpty())
                val accepted = grant != null && grant.userId == peer.userId
                val reply = buildJsonObject { put("accepted", accepted) }
                send(peer, "session.auth-refresh", sessionId, "control-plane", reply)
            }
            "session.offer" -> if (joined) {
                relay(peer, room!!, message)
                val agent = room.agent
                val sdp = payload.text("sdp")
                if (agent != null && room.peers[peer] != "client" && !sdp.isNullOrBlank()) {
                    answer(peer, sessionId, agent, sdp)
                }
            }
            "session.answer", "session.ice-candidate" -> if (joined) relay(peer, room!!, message)
            "session.ended" -> if (joined) {
                relay(peer, room!!, message)
                leave(peer, sessionId)
            }
            // session.ping only keeps the socket busy; the app expects no reply.
        }
    }

    /**
     * The joiner hears its own role back, the others hear who came; then the host agent joins,
     * or, if it is already there, the joiner is told so that it makes its offer.
     */
    private fun join(peer: Peer, sessionId: String, role: String) {
        val session = state.session(sessionId)?.takeIf { it.tenantId == peer.tenantId }
        val refusal = when {
            session == null -> "session-not-found"
            session.status !in OPEN_SESSION_STATUSES -> "session-ended"
            peer.memberRole == "customer" && role == "technician" -> "forbidden"
            else -> null
        }
        if (refusal != null) {
            send(peer, "session.ended", sessionId, "control-plane", buildJsonObject { put("reason", refusal) })
            return
        }
        val room = rooms.getOrPut(sessionId) { Room() }
        room.peers[peer] = role
        val joinedPayload = buildJsonObject {
            put("role", role)
            put("sessionId", sessionId)
        }
        send(peer, "session.joined", sessionId, "control-plane", joinedPayload)
        room.peers.keys
            .filter { it !== peer }
            .forEach { send(it, "session.joined", sessionId, "control-plane", joinedPayload) }
        if (session!!.status in setOf("requested", "queued")) state.replaceSession(session.copy(status = "connecting"))
        if (room.agent != null) {
            send(peer, "session.joined", sessionId, "host-agent", clientJoined(sessionId))
        } else if (state.device(session.deviceId)?.status in ONLINE_DEVICE_STATUSES) {
            agentJoins(sessionId, room)
        }
    }

    private fun agentJoins(sessionId: String, room: Room) {
        room.agent = HostAgent(
            ufrag = state.tokens.randomAlphanumeric(8),
            password = state.tokens.randomAlphanumeric(24),
            fingerprint = Random.nextBytes(32).joinToString(":") { "%02X".format(it) },
            port = Random.nextInt(40000, 60000),
        )
        state.session(sessionId)?.let { session ->
            state.replaceSession(session.copy(status = "active", startedAt = session.startedAt ?: nowText()))
        }
        room.peers.keys.forEach { send(it, "session.joined", sessionId, "host-agent", clientJoined(sessionId)) }
    }

    private fun clientJoined(sessionId: String) = buildJsonObject {
        put("role", "client")
        put("sessionId", sessionId)
    }

    /** The host agent answers only the technician that offered, then offers its one host candidate. */
    private fun answer(peer: Peer, sessionId: String, agent: HostAgent, offer: String) {
        val (sdp, firstMid) = answerSdp(offer, agent)
        send(
            peer,
            "session.answer",
            sessionId,
            "host-agent",
            buildJsonObject {
                put("sdp", sdp)
                put("role", "client")
                put("sessionId", sessionId)
            },
        )
        send(
            peer,
            "session.ice-candidate",
            sessionId,
            "host-agent",
            buildJsonObject {
                put(
                    "candidate",
                    "candidate:1 1 udp 2122260223 127.0.0.1 ${agent.port} typ host generation 0 ufrag ${agent.ufrag}",
                )
                put("sdpMid", firstMid)
                put("sdpMLineIndex", 0)
            },
        )
    }

    /**
     * One answer section per offered m= line, same media, protocol, formats and mid; the direction
     * is mirrored, so the app's receive-only displays become the host's send-only screens.
     */
    private fun answerSdp(offer: String, agent: HostAgent): Pair<String, String> {
        val sections = mutableListOf<MutableList<String>>()
        offer.lines().map { it.trimEnd('\r') }.forEach { line ->
            if (line.startsWith("m=")) sections += mutableListOf(line) else sections.lastOrNull()?.add(line)
        }
        val mids = sections.mapIndexed { index, lines ->
            lines.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: index.toString()
        }
        val out = mutableListOf(
            "v=0",
            "o=- ${Random.nextLong(1, Long.MAX_VALUE)} 2 IN IP4 127.0.0.1",
            "s=-",
            "t=0 0",
            "a=group:BUNDLE ${mids.joinToString(" ")}",
            "a=msid-semantic: WMS host-agent",
        )
        sections.forEachIndexed { index, lines ->
            val fields = lines[0].removePrefix("m=").split(' ')
            val media = fields[0]
            out += "m=$media 9 ${fields.drop(2).joinToString(" ")}"
            out += "c=IN IP4 0.0.0.0"
            out += listOf(
                "a=ice-ufrag:${agent.ufrag}",
                "a=ice-pwd:${agent.password}",
                "a=ice-options:trickle",
                "a=fingerprint:sha-256 ${agent.fingerprint}",
                "a=setup:active",
                "a=mid:${mids[index]}",
            )
            if (media == "application") {
                out += lines.filter { it.startsWith("a=sctp-port:") || it.startsWith("a=max-message-size:") }
                    .ifEmpty { listOf("a=sctp-port:5000") }
            } else {
                val direction = when {
                    "a=recvonly" in lines -> "sendonly"
                    "a=sendonly" in lines -> "recvonly"
                    "a=inactive" in lines -> "inactive"
                    else -> "sendrecv"
                }
                out += "a=$direction"
                if (direction.startsWith("send")) out += "a=msid:host-agent display-$index"
                out += "a=rtcp-mux"
                out += lines.filter { line -> listOf("a=rtpmap:", "a=fmtp:", "a=rtcp-fb:").any(line::startsWith) }
            }
        }
        return out.joinToString("\r\n", postfix = "\r\n") to mids.firstOrNull().orEmpty().ifEmpty { "0" }
    }

    private fun relay(from: Peer, room: Room, message: JsonObject) {
        room.peers.keys.filter { it !== from }.forEach { it.socket?.send(message.toString()) }
    }

    /** The host agent stays only while a technician is there, so a reconnect gets a fresh join and answer. */
    private fun leave(peer: Peer, sessionId: String) {
        val room = rooms[sessionId] ?: return
        room.peers.remove(peer)
        if (room.peers.isEmpty()) rooms.remove(sessionId)
    }

    private fun leaveAll(peer: Peer) {
        rooms.keys.toList().forEach { leave(peer, it) }
    }

    private fun send(peer: Peer, type: String, sessionId: String, from: String, payload: JsonElement) {
        val message = envelope(type, sessionId, from, payload)
        record(sessionId, message)
        peer.socket?.send(message.toString())
    }

    private fun envelope(type: String, sessionId: String, from: String, payload: JsonElement) = buildJsonObject {
        put("type", type)
        put("sessionId", sessionId)
        put("from", from)
        put("payload", payload)
    }

    private fun record(sessionId: String, message: JsonObject) {
        seen.getOrPut(sessionId) { mutableListOf() } += message
    }
}
