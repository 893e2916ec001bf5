/*
 * Wraps the control-plane HTTP API for the app. Each public method builds a JSON body, then goes
 * through `request` (with a bearer token) or `requestPublic` (without one). Both run the blocking
 * OkHttp call on `Dispatchers.IO` and decode the reply into the type the caller asks for. A
 * non-success status becomes `ControlPlaneException`, and a malformed reply becomes `IOException`.
 * The mutable `workspace` is read at call time, so each instance carries one selected workspace,
 * and `forWorkspace` makes sibling instances that share the HTTP client and JSON settings.
 */
package com.rennelia.solosupport.data

import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Keeps no state besides `workspace`, so one instance can serve concurrent coroutines.
 */
class ControlPlaneClient(
    private val baseUrl: String,
    private val httpClient: OkHttpClient = defaultHttpClient,
    private val json: Json = defaultJson,
) {
    @Volatile
    var workspace: String? = null

    /**
     * Returns a new instance and leaves this one's `workspace` untouched. Reusing the same
     * `OkHttpClient` means both instances share its connection pool and dispatcher.
     */
    fun forWorkspace(slug: String?): ControlPlaneClient {
        return ControlPlaneClient(
            baseUrl = baseUrl,
            httpClient = httpClient,
            json = json,
        ).also { client ->
            client.workspace = slug
        }
    }

    suspend fun loginWithCredentials(email: String, password: String): LoginResponse {
        // A map of strings encodes as a flat JSON object, e.g. {"email":"…","password":"…"}.
        val payload = json.encodeToString(mapOf("email" to email, "password" to password))
        return requestPublic(
            path = "/api/auth/login",
            body = payload,
            method = "POST",
        )
    }

    suspend fun refreshSession(refreshToken: String): RefreshResponse {
        val payload = json.encodeToString(mapOf("refreshToken" to refreshToken))
        return requestPublic(
            path = "/api/auth/refresh",
            body = payload,
            method = "POST",
        )
    }

    /**
     * Passes `workspace = null` on purpose, so no workspace header is sent even when this instance
     * has one selected.
     */
    suspend fun getOrganizations(accessToken: String): MyOrganizations {
        return request(
            path = "/api/auth/organizations",
            accessToken = accessToken,
            body = null,
            method = "GET",
            workspace = null,
        )
    }

    suspend fun acceptInvitation(
        accessToken: String,
        id: String,
    ): OrganizationAccepted {
        // The id is URL-encoded so characters such as '/' stay inside a single path segment.
        return request(
            path = "/api/auth/invitations/${urlEncode(id)}/accept",
            accessToken = accessToken,
            body = "{}",
            method = "POST",
            workspace = workspace,
        )
    }

    suspend fun createOrganization(
        accessToken: String,
        name: String,
        slug: String,
    ) {
        val payload = json.encodeToString(mapOf("name" to name, "slug" to slug))
        // The decoded `JsonObject` is discarded, but a success reply must still parse as JSON, or
        // the call throws `IOException`.
        request<JsonObject>(
            path = "/api/public/organizations",
            accessToken = accessToken,
            body = payload,
            method = "POST",
            workspace = workspace,
        )
    }

    suspend fun getCurrentUser(accessToken: String): AuthContext {
        return request(
            path = "/api/auth/me",
            accessToken = accessToken,
            body = null,
            method = "GET",
            workspace = workspace,
        )
    }

    suspend fun setPassword(accessToken: String, password: String, nonce: String?) {
        // The nonce is added only when it is non-blank, and it is trimmed first: " ab12 " is sent
        // as "ab12", while null or "   " leaves the key out.
        val payload = buildJsonObject {
            put("password", password)
            if (!nonce.isNullOrBlank()) {
                put("nonce", nonce.trim())
            }
        }.toString()
        // Sent without a workspace header, as are the reauthentication and identity-upgrade calls
        // below.
        request<UnitResponse>(
            path = "/api/auth/password",
            accessToken = accessToken,
            body = payload,
            method = "PUT",
            workspace = null,
        )
    }

    suspend fun requestPasswordReset(email: String) {
        val payload = json.encodeToString(mapOf("email" to email))
        requestPublic<UnitResponse>(
            path = "/api/auth/password-reset",
            body = payload,
            method = "POST",
        )
    }

    suspend fun requestPasswordReauthentication(accessToken: String) {
        // Sends "{}" rather than a null body, because OkHttp rejects a POST built without a
        // request body.
        request<UnitResponse>(
            path = "/api/auth/password/reauthenticate",
            accessToken = accessToken,
            body = "{}",
            method = "POST",
            workspace = null,
        )
    }

    suspend fun upgradeIdentity(accessToken: String): IdentityUpgradeResponse {
        return request(
            path = "/api/auth/upgrade-identity",
            accessToken = accessToken,
            body = "{}",
            method = "POST",
            workspace = null,
        )
    }

    /**
     * Goes through `get`, so it uses this instance's current `workspace`.
     */
    suspend fun getSnapshot(accessToken: String): DashboardSnapshot {
        return get(
            path = "/api/snapshot",
            accessToken = accessToken,
        )
    }

    suspend fun getIceServers(accessToken: String): IceServersResponse {
        return get(
            path = "/api/ice-servers",
            accessToken = accessToken,
        )
    }

    suspend fun createQuickSupportLink(accessToken: String): QuickSupportLinkResponse {
        return post(
            path = "/api/sessions/quick-support-link",
            accessToken = accessToken,
            body = "{}",
        )
    }

    suspend fun startUnattendedSession(accessToken: String, deviceId: String): UnattendedSessionResponse {
        return post(
            path = "/api/sessions/unattended",
            accessToken = accessToken,
            body = json.encodeToString(mapOf("deviceId" to deviceId)),
        )
    }

    suspend fun endSession(accessToken: String, sessionId: String) {
        post<UnitResponse>(
            path = "/api/sessions/${urlEncode(sessionId)}/end",
            accessToken = accessToken,
            body = "{}",
        )
    }

    /** Asks the device's host agent to reconnect, reusing its open unattended session or starting one. */
    suspend fun wakeHostAgent(accessToken: String, deviceId: String): UnattendedSessionResponse {
        return post(
            path = "/api/devices/${urlEncode(deviceId)}/wake",
            accessToken = accessToken,
            body = "{}",
        )
    }

    /**
     * Passes this client and a lambda that returns the same `accessToken` every time it is
     * invoked.
     */
    suspend fun removeDevice(accessToken: String, device: Device): DashboardSnapshot =
        removeDeviceAndEndSessions(this, device.id) { accessToken }

    suspend fun endDeviceSessions(accessToken: String, deviceId: String) {
        post<UnitResponse>(
            path = "/api/devices/${urlEncode(deviceId)}/end-sessions",
            accessToken = accessToken,
            body = "{}",
        )
    }

    suspend fun deleteDevice(accessToken: String, deviceId: String) {
        request<UnitResponse>(
            path = "/api/admin/devices/${urlEncode(deviceId)}",
            accessToken = accessToken,
            body = null,
            method = "DELETE",
            workspace = workspace,
        )
    }

    fun websocketUrl(accessToken: String): String {
        val webSocketBase = baseUrl.removeSuffix("/")
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val encodedToken = urlEncode(accessToken)
        val workspaceQuery = workspace?.let { "&workspace=${urlEncode(it)}" }.orEmpty()
        return "$webSocketBase/ws?token=$encodedToken$workspaceQuery"
    }

    /**
     * Declared `inline` with a `reified` type so that `request` can resolve `serializer<T>()` and
     * check for `UnitResponse` at each call site.
     */
    private suspend inline fun <reified T> get(path: String, accessToken: String): T {
        return request(
            path = path,
            accessToken = accessToken,
            body = null,
            method = "GET",
            workspace = workspace,
        )
    }

    private suspend inline fun <reified T> post(path: String, accessToken: String, body: String?): T {
        return request(
            path = path,
            accessToken = accessToken,
            body = body,
            method = "POST",
            workspace = workspace,
        )
    }

    /**
     * The `workspace` default is only used when it is omitted, and every caller in this class
     * passes it explicitly.
     */
    private suspend inline fun <reified T> request(
        path: String,
        accessToken: String,
        body: String?,
        method: String,
        workspace: String? = this.workspace,
    ): T = withContext(Dispatchers.IO) {
        // The path always starts with "/", so the trailing slash is stripped from `baseUrl` to
        // avoid "//".
        val requestBuilder = Request.Builder()
            .url("${baseUrl.removeSuffix("/")}$path")
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $accessToken")

        workspace?.let { requestBuilder.header("X-SoLoSupport-Workspace", it) }

        when {
            // A null body is allowed only for GET and DELETE here. POST and PUT callers always
            // supply at least "{}".
            body == null -> requestBuilder.method(method, null)
            else -> requestBuilder.method(method, body.toRequestBody(JSON_MEDIA_TYPE)).header("Content-Type", "application/json")
        }

        // `execute()` blocks the thread, which is why the whole block runs on `Dispatchers.IO`.
        // `use` closes the response on every path, including throws.
        httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            // The exception carries the status code and the response body, or the HTTP status
            // message when the body is blank.
            if (!response.isSuccessful) {
                throw ControlPlaneException(response.code, payload.ifBlank { response.message })
            }
            // Returns before parsing, so an empty success body (such as a 204) does not fail
            // decoding for callers that ignore the result.
            if (T::class == UnitResponse::class) {
                return@withContext UnitResponse as T
            }
            try {
                // With `ignoreUnknownKeys`, extra server fields are skipped, but a missing
                // required field still throws.
                json.decodeFromString(serializer<T>(), payload)
            } catch (error: SerializationException) {
                // Rewrapped as `IOException` so that callers already handling network failures
                // also catch bad payloads.
                throw IOException("Control plane returned unexpected JSON for $path", error)
            }
        }
    }

    /**
     * Same flow as `request`, but it never sends an Authorization or workspace header. It serves
     * login, refresh and password-reset calls made before a token exists.
     */
    private suspend inline fun <reified T> requestPublic(
        path: String,
        body: String?,
        method: String,
    ): T = withContext(Dispatchers.IO) {
        val requestBuilder = Request.Builder()
            .url("${baseUrl.removeSuffix("/")}$path")
            .header("Accept", "application/json")

        when {
            body == null -> requestBuilder.method(method, null)
            else -> requestBuilder.method(method, body.toRequestBody(JSON_MEDIA_TYPE)).header("Content-Type", "application/json")
        }

        httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ControlPlaneException(response.code, payload.ifBlank { response.message })
            }
            if (T::class == UnitResponse::class) {
                return@withContext UnitResponse as T
            }
            try {
                json.decodeFromString(serializer<T>(), payload)
            } catch (error: SerializationException) {
                throw IOException("Control plane returned unexpected JSON for $path", error)
            }
        }
    }

    companion object {
        /**
         * Sent as the body's media type, so OkHttp encodes the string as UTF-8.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * With `explicitNulls = false`, null properties are left out when encoding, and missing
         * keys decode as null for nullable fields. With `encodeDefaults = true`, default-valued
         * properties are still written.
         */
        val defaultJson: Json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }

        /**
         * `pingInterval` keeps websocket connections made with this client alive with a ping every
         * 20 seconds. The other timeouts bound each HTTP call.
         */
        val defaultHttpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()

        /**
         * Uses form encoding, so a space becomes '+' and '/' becomes "%2F": "a b/c" becomes
         * "a+b%2Fc".
         */
        private fun urlEncode(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.name())
    }
}
