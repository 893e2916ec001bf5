// Stand-in for the hosts the technician app talks to, used by tests and local runs: the control
// plane (REST under /api and the /ws signalling socket), the sign-in service (/auth/v1), the update
// feed (/updates/android.json) and the host agent, all in one process on 127.0.0.1.
package com.rennelia.solosupport.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * The stand-in hosts behind one local port. The sign-in service shares the port and the token
 * store with the control plane because the app sends a sign-in-service token as its control-plane
 * bearer; one lock guards all state so REST calls and socket messages see each other's changes.
 *
 * The public members other than start/close and the URLs are test hooks.
 */
class StandInServer(
    seedFile: File = File("stubs/seed.json"),
    updatesFile: File = File(seedFile.absoluteFile.parentFile, "updates.json"),
    accessTokenTtlSeconds: Long = 3600,
) : Closeable {
    private val lock = Any()
    private val state = StandInState(Seed.load(seedFile), accessTokenTtlSeconds)
    private val signalling = Signalling(state, lock)
    private val controlPlane = ControlPlaneApi(state, signalling) { baseUrl }
    private val signIn = SignInService(state)
    private val server = MockWebServer()
    private val failures = mutableListOf<Pair<String, MockResponse>>()

    @Volatile
    private var updateFeed: String? = updatesFile.takeIf(File::isFile)?.readText()

    /** Port 0 picks a free one; only the loopback interface is bound. */
    fun start(port: Int = 0): StandInServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { route(Call(request)) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() {
        server.shutdown()
    }

    val port: Int get() = server.port

    /** The control plane's base URL, without a trailing slash, as ControlPlaneClient wants it. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    /** The sign-in service lives on the same port, under /auth/v1. */
    val supabaseUrl: String get() = baseUrl

    val updatesUrl: String get() = "$baseUrl/updates/android.json"

    /** Every access token issued so far stops working; refresh tokens still do, as after a long sleep. */
    fun expireAccessTokens() = synchronized(lock) { state.tokens.expireAll() }

    /**
     * The next request whose path starts with [pathPrefix] fails with [status] and [body] (default:
     * the host's own error shape). Queued hooks are used one each, in order.
     */
    fun failNext(pathPrefix: String, status: Int, body: String? = null) = synchronized(lock) {
        val response = MockResponse()
            .setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body ?: defaultFailureBody(pathPrefix, status).toString())
        failures += pathPrefix to response
    }

    /** Invites [email] to the organization at [slug] as a technician, as its admin would. */
    fun invite(email: String, slug: String) = synchronized(lock) {
        val tenant = requireNotNull(state.tenantBySlug(slug)) { "unknown organization $slug" }
        state.invitations += InvitationRow(state.newId("inv"), tenant.id, email, "technician", "2099-12-31T23:59:59Z")
    }

    /** The email of the latest POST /api/auth/password-reset, trimmed as received. */
    val lastPasswordReset: String? get() = synchronized(lock) { state.passwordResets.lastOrNull() }

    /** The six-digit code the latest POST /api/auth/password/reauthenticate "emailed". */
    val lastReauthNonce: String? get() = synchronized(lock) { state.lastReauthNonce }

    /** (email, delivery) for each identity upgrade sent. */
    val identityUpgrades: List<Pair<String, String>> get() = synchronized(lock) { state.identityUpgrades.toList() }

    /**
     * Every /ws envelope of a session in arrival order: what participants sent, plus what the
     * control plane and the host agent sent (`from` "control-plane" / "host-agent").
     */
    fun wsMessages(sessionId: String): List<JsonObject> = synchronized(lock) { signalling.seen(sessionId) }

    /** The JSON served at /updates/android.json; null makes it answer 404. */
    fun setUpdateFeed(json: String?) {
        updateFeed = json
    }

    /** A session's current status, or null when it does not exist (e.g. removed with its device). */
    fun sessionStatus(sessionId: String): String? = synchronized(lock) { state.session(sessionId)?.status }

    fun hasDevice(deviceId: String): Boolean = synchronized(lock) { state.device(deviceId) != null }

    /**
     * Turns a device's host agent on or off: going online lets it join sessions that technicians
     * are waiting in; going offline drops it from its sessions.
     */
    fun setDeviceStatus(deviceId: String, status: String) = synchronized(lock) {
        val device = requireNotNull(state.device(deviceId)) { "unknown device $deviceId" }
        state.replaceDevice(device.copy(status = status, lastSeenAt = nowText()))
        signalling.deviceStatusChanged(deviceId)
    }

    private fun route(call: Call): MockResponse {
        val failure = failures.firstOrNull { call.path.startsWith(it.first) }
        if (failure != null) {
            failures.remove(failure)
            return failure.second
        }
        return try {
            when {
                call.path == "/ws" -> signalling.upgrade(call)
                call.path.startsWith("/api/") -> controlPlane.handle(call)
                call.path.startsWith("/auth/v1/") -> signIn.handle(call)
                call.route("GET", "/updates/android.json") != null ->
                    updateFeed?.let { MockResponse().setHeader("Content-Type", "application/json").setBody(it) }
                        ?: apiFailure(404, "not_found", "No update feed is published.")
                else -> apiFailure(404, "not_found", "No such endpoint: ${call.method} ${call.path}")
            }
        } catch (failure: HttpFailure) {
            jsonResponse(failure.status, failure.body)
        }
    }

    private fun defaultFailureBody(pathPrefix: String, status: Int): JsonObject {
        val code = when {
            status == 429 -> "rate_limited"
            status >= 500 -> "unavailable"
            else -> "stand_in_failure"
        }
        val message = "Failure requested by the test ($status)."
        return buildJsonObject {
            if (pathPrefix.startsWith("/auth/v1")) {
                put("code", status)
                put("error_code", if (status == 429) "over_request_rate_limit" else code)
                put("msg", message)
            } else {
                put("error", code)
                put("message", message)
            }
        }
    }
}
