// Stand-in for the sign-in service (Supabase Auth's /auth/v1 endpoints the app uses), used by tests
// and local runs: password, PKCE and refresh-token grants, and the Google authorize redirect.
package com.rennelia.solosupport.stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse

/**
 * Issues tokens into the shared store, so the control plane accepts them as bearers; only users
 * flagged `signInService` exist here. Errors carry `error_code`, which PasswordSignIn reads.
 */
internal class SignInService(private val state: StandInState) {
    private class PendingCode(val userId: String, val challenge: String, val method: String)

    /** Authorization codes wait here until the app trades them in, once. */
    private val codes = HashMap<String, PendingCode>()

    fun handle(call: Call): MockResponse {
        call.route("POST", "/auth/v1/token")?.let { return token(call) }
        call.route("GET", "/auth/v1/authorize")?.let { return authorize(call) }
        signInFailure(404, "not_found", "No such endpoint: ${call.method} ${call.path}")
    }

    private fun token(call: Call): MockResponse {
        val body = call.jsonBody { signInFailure(400, "validation_failed", "Could not parse request body as JSON") }
        return when (call.query("grant_type")) {
            "password" -> passwordGrant(body)
            "pkce" -> pkceGrant(body)
            "refresh_token" -> refreshGrant(body)
            else -> signInFailure(400, "unsupported_grant_type", "Unsupported grant type")
        }
    }

    /** The email check comes after the password, so an unconfirmed address is only revealed to its owner. */
    private fun passwordGrant(body: JsonObject): MockResponse {
        val user = state.userByEmail(body.text("email").orEmpty())
        val password = body.text("password").orEmpty()
        if (user == null || !user.signInService || user.password == null || user.password != password) {
            signInFailure(400, "invalid_credentials", "Invalid login credentials")
        }
        if (!user.emailConfirmed) signInFailure(400, "email_not_confirmed", "Email not confirmed")
        return session(user)
    }

    private fun pkceGrant(body: JsonObject): MockResponse {
        val pending = codes.remove(body.text("auth_code").orEmpty())
            ?: signInFailure(404, "flow_state_not_found", "invalid flow state, no valid flow state found")
        val verifier = body.text("code_verifier").orEmpty()
        val expected = if (pending.method == "s256") s256(verifier) else verifier
        if (verifier.isEmpty() || expected != pending.challenge) {
            signInFailure(400, "bad_code_verifier", "code challenge does not match previously saved code verifier")
        }
        val user = state.user(pending.userId) ?: signInFailure(404, "user_not_found", "User not found")
        return session(user)
    }

    private fun refreshGrant(body: JsonObject): MockResponse {
        val issued = state.tokens.rotate(body.text("refresh_token").orEmpty(), Issuer.SIGN_IN_SERVICE)
            ?: signInFailure(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        return sessionReply(issued)
    }

    /**
     * Plays the provider too: the configured Google user consents at once and the browser is sent
     * back to redirect_to with a one-time code bound to the code challenge.
     */
    private fun authorize(call: Call): MockResponse {
        val provider = call.query("provider")
        if (provider != "google") signInFailure(400, "validation_failed", "Unsupported provider: $provider")
        val redirectTo = call.query("redirect_to")?.takeIf(String::isNotBlank)
            ?: signInFailure(400, "validation_failed", "redirect_to is required")
        val challenge = call.query("code_challenge")?.takeIf(String::isNotBlank)
            ?: signInFailure(400, "validation_failed", "PKCE flow requires code_challenge")
        val method = call.query("code_challenge_method")?.lowercase() ?: "plain"
        if (method !in setOf("s256", "plain")) {
            signInFailure(400, "validation_failed", "Unsupported code_challenge_method")
        }
        val user = state.users.firstOrNull { it.googleSignIn }
            ?: signInFailure(400, "provider_disabled", "No Google account is set up in the seed")
        val code = state.tokens.randomToken(16)
        codes[code] = PendingCode(user.id, challenge, method)
        val separator = if ('?' in redirectTo) '&' else '?'
        return MockResponse()
            .setResponseCode(302)
            .setHeader("Location", "$redirectTo${separator}code=${URLEncoder.encode(code, "UTF-8")}")
    }

    private fun session(user: UserRow): MockResponse =
        sessionReply(state.tokens.issue(user.id, Issuer.SIGN_IN_SERVICE))

    private fun sessionReply(issued: IssuedTokens): MockResponse = ok(
        buildJsonObject {
            put("access_token", issued.accessToken)
            put("expires_in", issued.expiresInSeconds)
            put("refresh_token", issued.refreshToken)
        },
    )

    private fun s256(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
}
