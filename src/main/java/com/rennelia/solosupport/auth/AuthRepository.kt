package com.rennelia.solosupport.auth

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.rennelia.solosupport.data.AuthContext
import com.rennelia.solosupport.data.ControlPlaneClient
import com.rennelia.solosupport.data.ControlPlaneException
import com.rennelia.solosupport.data.MyOrganizations
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Only a refresh_token grant rejected with 400, 401 or 403 ends the session; e.g. a 500 on refresh
 * or a 401 on another grant stays TRANSIENT.
 */
internal fun classifyAuthFailure(grantType: String, statusCode: Int): AuthFailureKind =
    if (grantType == "refresh_token" && statusCode in setOf(400, 401, 403)) {
        AuthFailureKind.TERMINAL_SESSION
    } else {
        AuthFailureKind.TRANSIENT
    }

// Reuse the stored token only if it stays valid for at least another minute.
internal fun shouldReuseStoredAccessToken(
    storedAccessToken: String?,
    expiresAtEpochMs: Long,
    rejectedAccessToken: String?,
    nowEpochMs: Long = System.currentTimeMillis(),
): Boolean = !storedAccessToken.isNullOrBlank() &&
    storedAccessToken != rejectedAccessToken &&
    expiresAtEpochMs > nowEpochMs + 60_000L

/** A finished email and password sign-in: the technician, and whether to offer Secure your account. */
data class CredentialSignInResult(
    val user: AuthContext,
    val needsIdentityUpgrade: Boolean,
)

/**
 * Owns the technician's session: signs in (Supabase password grant or Google with PKCE, else the
 * control-plane login), keeps the tokens in SecureTokenStore, refreshes them through whichever
 * service issued them, and binds the shared ControlPlaneClient to the chosen workspace.
 */
class AuthRepository(
    application: Application,
    private val controlPlaneClient: ControlPlaneClient,
) {
    private val tokenStore = SecureTokenStore(application)
    private val httpClient = ControlPlaneClient.defaultHttpClient
    private val json = ControlPlaneClient.defaultJson
    private val supabaseUrl = System.getProperty("solosupport.supabaseUrl", "https://auth.controlplane.example").removeSuffix("/")
    private val supabaseAnonKey = System.getProperty("solosupport.supabaseAnonKey", "")
    /** One refresh at a time, so parallel requests reuse the tokens the first refresh stored. */
    private val refreshLock = Mutex()
    /** Advanced on sign-out, so token providers handed out earlier stop answering. */
    private val sessionGeneration = RequestGeneration()

    suspend fun signInWithCredentials(email: String, password: String): CredentialSignInResult {
        clearWorkspace()
        val signIn = runPasswordSignIn(
            email = email,
            password = password,
            supabaseGrant = if (supabaseUrl.isNotBlank()) ::supabasePasswordGrant else null,
            legacyLogin = controlPlaneClient::loginWithCredentials,
        )
        storeTokens(signIn.accessToken, signIn.refreshToken, signIn.expiresInSeconds, signIn.refreshOwner)
        return CredentialSignInResult(bindWorkspace(), signIn.needsIdentityUpgrade)
    }

    /** The browser intent for Google sign-in; the PKCE verifier waits in the token store. */
    fun createSignInIntent(): Intent {
        val verifier = Base64.encodeToString(
            ByteArray(48).also(SecureRandom()::nextBytes),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        tokenStore.writePkceVerifier(verifier)
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        val url = "$supabaseUrl/auth/v1/authorize?provider=google" +
            "&redirect_to=${URLEncoder.encode(SIGN_IN_REDIRECT, "UTF-8")}" +
            "&code_challenge=$challenge&code_challenge_method=s256"
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    /** Exchanges the code that the sign-in deep link carries. */
    suspend fun completeSignIn(intent: Intent): AuthContext {
        val callback = intent.data ?: throw AuthException("Sign-in did not return to the app. Please try again.")
        callback.getQueryParameter("error_description")?.let { throw AuthException(it) }
        val code = callback.getQueryParameter("code")
            ?: throw AuthException("Sign-in did not return a code. Please try again.")
        val verifier = tokenStore.readPkceVerifier()
            ?: throw AuthException("This sign-in link has expired. Please sign in again.")
        clearWorkspace()
        val (status, body) = supabaseToken(
            "pkce",
            buildJsonObject {
                put("auth_code", code)
                put("code_verifier", verifier)
            },
        )
        if (status !in 200..299) throw AuthException("Google sign-in failed ($status). Please try again.")
        tokenStore.clearPkceVerifier()
        val session = readSupabaseSession(body)
        storeTokens(session.accessToken, session.refreshToken, session.expiresInSeconds, SessionRefreshOwner.SUPABASE)
        return bindWorkspace()
    }

    /** The saved technician, or null when no session is stored. */
    suspend fun restoreUser(): AuthContext? {
        if (!hasRecoverableSession()) return null
        return bindWorkspace()
    }

    fun hasRecoverableSession(): Boolean = !tokenStore.readRefreshToken().isNullOrBlank()

    /** A shared account signs in through Supabase; a Desk-only one needs Secure your account. */
    fun usesSharedAccount(): Boolean =
        hasRecoverableSession() && tokenStore.readRefreshOwner() == SessionRefreshOwner.SUPABASE

    suspend fun organizations(): MyOrganizations =
        authenticatedRequest { token -> controlPlaneClient.getOrganizations(token) }

    suspend fun selectOrganization(slug: String): AuthContext {
        controlPlaneClient.workspace = slug
        return try {
            authenticatedRequest { token -> controlPlaneClient.getCurrentUser(token) }
        } catch (error: Exception) {
            clearWorkspace()
            throw error
        }
    }

    fun clearWorkspace() {
        controlPlaneClient.workspace = null
    }

    fun currentWorkspace(): String? = controlPlaneClient.workspace

    /**
     * Runs block with a valid access token; a 401 refreshes once and retries with the new token.
     */
    suspend fun <T> authenticatedRequest(block: suspend (accessToken: String) -> T): T {
        val token = accessToken(rejected = null)
        return try {
            block(token)
        } catch (error: ControlPlaneException) {
            if (error.statusCode != 401) throw error
            block(accessToken(rejected = token))
        }
    }

    /** A token source bound to this sign-in: after sign-out it answers null instead of a token. */
    fun boundAccessTokenProvider(): suspend () -> String? {
        val bound = sessionGeneration.capture()
        return { if (sessionGeneration.isCurrent(bound) && hasRecoverableSession()) accessToken(rejected = null) else null }
    }

    suspend fun requestPasswordReset(email: String) {
        controlPlaneClient.requestPasswordReset(normalizeSignInEmail(email))
    }

    suspend fun setPassword(password: String, nonce: String?): PasswordChangeResult = try {
        authenticatedRequest { token -> controlPlaneClient.setPassword(token, password, nonce) }
        PasswordChangeResult.Updated
    } catch (error: ControlPlaneException) {
        classifyPasswordChangeFailure(error)
    }

    suspend fun requestPasswordReauthentication() {
        authenticatedRequest { token -> controlPlaneClient.requestPasswordReauthentication(token) }
    }

    /** Returns how the upgrade email went out ("invite" or "recovery"). */
    suspend fun upgradeIdentity(): String =
        authenticatedRequest { token -> controlPlaneClient.upgradeIdentity(token) }.delivery

    fun signOut() {
        sessionGeneration.advance()
        clearWorkspace()
        tokenStore.clear()
    }

    fun dispose() {
        sessionGeneration.advance()
    }

    /**
     * Binds the workspace: the chosen one stays, a single active membership is chosen for the
     * technician, and several or none ask the picker.
     */
    private suspend fun bindWorkspace(): AuthContext {
        controlPlaneClient.workspace?.let { return selectOrganization(it) }
        val organizations = organizations()
        val active = organizations.memberships.filter { it.status == "active" }
        if (active.size != 1) throw OrganizationSelectionRequired(organizations)
        return selectOrganization(active.single().slug)
    }

    private suspend fun accessToken(rejected: String?): String = refreshLock.withLock {
        val stored = tokenStore.readAccessToken()
        if (shouldReuseStoredAccessToken(stored, tokenStore.readExpiresAtEpochMs(), rejected)) {
            return@withLock stored!!
        }
        refreshTokens()
    }

    private suspend fun refreshTokens(): String {
        val refreshToken = tokenStore.readRefreshToken()
        if (refreshToken.isNullOrBlank()) {
            throw AuthException("Please sign in again.", AuthFailureKind.TERMINAL_SESSION)
        }
        when (val owner = tokenStore.readRefreshOwner()) {
            SessionRefreshOwner.SUPABASE -> {
                val (status, body) = supabaseToken("refresh_token", buildJsonObject { put("refresh_token", refreshToken) })
                if (status !in 200..299) failRefresh(status)
                val session = readSupabaseSession(body)
                storeTokens(session.accessToken, session.refreshToken ?: refreshToken, session.expiresInSeconds, owner)
                return session.accessToken
            }
            SessionRefreshOwner.CONTROL_PLANE -> {
                val refreshed = try {
                    controlPlaneClient.refreshSession(refreshToken)
                } catch (error: ControlPlaneException) {
                    failRefresh(error.statusCode)
                }
                storeTokens(refreshed.accessToken, refreshed.refreshToken ?: refreshToken, refreshed.expiresIn, owner)
                return refreshed.accessToken
            }
        }
    }

    /** A terminal refresh failure forgets the session; a transient one keeps it for Retry. */
    private fun failRefresh(statusCode: Int): Nothing {
        val kind = classifyAuthFailure("refresh_token", statusCode)
        if (kind == AuthFailureKind.TERMINAL_SESSION) {
            clearWorkspace()
            tokenStore.clearSession()
            throw AuthException("Your session has ended. Please sign in again.", kind)
        }
        throw AuthException("Could not refresh your session ($statusCode). Check your connection and try again.", kind)
    }

    private fun storeTokens(accessToken: String, refreshToken: String?, expiresInSeconds: Long, owner: SessionRefreshOwner) {
        tokenStore.writeTokenSession(accessToken, refreshToken, System.currentTimeMillis() + expiresInSeconds * 1000, owner)
    }

    private suspend fun supabasePasswordGrant(email: String, password: String): SupabaseGrantOutcome {
        val (status, body) = try {
            supabaseToken(
                "password",
                buildJsonObject {
                    put("email", email)
                    put("password", password)
                },
            )
        } catch (error: java.io.IOException) {
            return SupabaseGrantOutcome.Unavailable
        }
        return if (status in 200..299) readSupabaseSession(body) else classifySupabasePasswordGrantFailure(status, body)
    }

    private fun readSupabaseSession(body: String): SupabaseGrantOutcome.Session {
        val root = json.parseToJsonElement(body) as JsonObject
        return SupabaseGrantOutcome.Session(
            accessToken = root.getValue("access_token").jsonPrimitive.content,
            refreshToken = root["refresh_token"]?.jsonPrimitive?.content,
            expiresInSeconds = root["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L,
        )
    }

    /** POSTs to Supabase Auth's token endpoint and returns the status with the body. */
    private suspend fun supabaseToken(grantType: String, payload: JsonObject): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$supabaseUrl/auth/v1/token?grant_type=$grantType")
                .header("apikey", supabaseAnonKey)
                .header("Accept", "application/json")
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { response -> response.code to response.body?.string().orEmpty() }
        }

    companion object {
        /** The deep link that MainActivity's manifest entry takes back from the browser. */
        const val SIGN_IN_REDIRECT = "com.rennelia.solosupport://auth-callback"
    }
}
