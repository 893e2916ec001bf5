/*
 * Checks the pure sign-in and password rules of the auth package with fixed inputs and exact
 * expected results. runPasswordSignIn gets lambdas in place of the Supabase password grant and the
 * legacy control-plane login, so a test can see whether the legacy step ran, which refresh owner
 * the session gets and which message a failure becomes. The classifiers for grant, password-change
 * and token failures are called directly with statuses and bodies. The last test shows
 * RequestGeneration refusing work captured before an advance.
 */
package com.rennelia.solosupport.auth

import com.rennelia.solosupport.data.AuthContext
import com.rennelia.solosupport.data.ControlPlaneException
import com.rennelia.solosupport.data.LoginResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class AuthRulesTest {
    /**
     * Fixed tokens, a 900 second lifetime and a technician context; only loginPath and the upgrade
     * flag vary, both null unless set.
     */
    private fun login(loginPath: String? = null, upgrade: Boolean? = null) =
        LoginResponse("access", "refresh", 900, AuthContext(subjectKind = "technician"), loginPath, upgrade)

    /**
     * Without a code the body is plain text and carries no error code; with one it is JSON whose
     * message reads "Server says <code>", so a test can tell the server's text from the app's
     * fixed messages.
     */
    private fun failure(status: Int, code: String? = null) =
        ControlPlaneException(status, if (code == null) "Bad Request" else """{"error":"$code","message":"Server says $code"}""")

    @Test
    fun passwordSignInPrefersTheSupabaseSessionAndFallsBackToTheLegacyLogin() = runBlocking {
        var legacyCalls = 0
        // The grant gets the email trimmed; a Supabase session with a null refresh token leaves
        // refreshToken empty, makes Supabase the refresh owner and skips the legacy login.
        val supabase = runPasswordSignIn(
            " tech@example.com ",
            "pw",
            supabaseGrant = { email, _ ->
                assertEquals("tech@example.com", email)
                SupabaseGrantOutcome.Session("a", null, 60)
            },
            legacyLogin = { _, _ -> legacyCalls++; login() },
        )
        assertEquals(SessionRefreshOwner.SUPABASE, supabase.refreshOwner)
        assertEquals("", supabase.refreshToken)
        assertEquals(0, legacyCalls)

        // A rejected grant falls back to the legacy login, which the control plane refreshes and
        // whose upgrade flag is kept.
        val legacy = runPasswordSignIn("a@b.c", "pw", { _, _ -> SupabaseGrantOutcome.Rejected("invalid_credentials") }) { _, _ -> login(upgrade = true) }
        assertEquals(SessionRefreshOwner.CONTROL_PLANE, legacy.refreshOwner)
        assertTrue(legacy.needsIdentityUpgrade)

        // A control-plane login that went through Supabase is refreshed there and needs no upgrade.
        val viaSupabase = runPasswordSignIn("a@b.c", "pw", null) { _, _ -> login(loginPath = "supabase", upgrade = true) }
        assertEquals(SessionRefreshOwner.SUPABASE, viaSupabase.refreshOwner)
        assertFalse(viaSupabase.needsIdentityUpgrade)
    }

    @Test
    fun passwordSignInFailuresBecomeSpecificMessages() = runBlocking {
        // The legacy login always throws the given failure, so each case yields the message of the
        // AuthException that sign-in raises.
        suspend fun messageOf(grant: SupabaseGrantOutcome?, legacyFailure: ControlPlaneException): String = try {
            runPasswordSignIn("a@b.c", "pw", grant?.let { outcome -> { _, _ -> outcome } }) { _, _ -> throw legacyFailure }
            fail("sign-in should fail")
            ""
        } catch (error: AuthException) {
            error.message!!
        }
        // Throttled and Unavailable grant outcomes decide the message; the legacy failure's status
        // 200 does not.
        assertEquals(SIGN_IN_THROTTLED_MESSAGE, messageOf(SupabaseGrantOutcome.Throttled, failure(200)))
        assertEquals(SIGN_IN_UNAVAILABLE_MESSAGE, messageOf(SupabaseGrantOutcome.Unavailable, failure(200)))
        // email_not_confirmed gets its own message only when the legacy login answers 401; with
        // 400 it reads as invalid credentials.
        assertEquals(EMAIL_NOT_CONFIRMED_MESSAGE, messageOf(SupabaseGrantOutcome.Rejected("email_not_confirmed"), failure(401)))
        assertEquals(INVALID_CREDENTIALS_MESSAGE, messageOf(SupabaseGrantOutcome.Rejected("email_not_confirmed"), failure(400)))
        // With no grant the legacy failure decides: 403 no_workspace gets the fixed text, another
        // 403 code the server's message, a 404 without a code its status, and 502 reads as
        // unavailable.
        assertEquals(NO_WORKSPACE_MESSAGE, messageOf(null, failure(403, "no_workspace")))
        assertEquals("Server says forbidden", messageOf(null, failure(403, "forbidden")))
        assertEquals("Sign-in failed (404).", messageOf(null, failure(404)))
        assertEquals(SIGN_IN_UNAVAILABLE_MESSAGE, messageOf(null, failure(502)))
    }

    @Test
    fun supabaseGrantFailuresAreClassifiedByStatusThenErrorCode() {
        // 429 is throttled and 503 unavailable even with an empty body; at 400 the body's error
        // becomes the rejection code. error_code wins over error, and a non-object body or a blank
        // code gives null.
        assertEquals(SupabaseGrantOutcome.Throttled, classifySupabasePasswordGrantFailure(429, ""))
        assertEquals(SupabaseGrantOutcome.Unavailable, classifySupabasePasswordGrantFailure(503, ""))
        assertEquals(SupabaseGrantOutcome.Rejected("bad"), classifySupabasePasswordGrantFailure(400, """{"error":"bad"}"""))
        assertEquals("code", readSupabaseErrorCode("""{"error_code":"code","error":"other"}"""))
        assertNull(readSupabaseErrorCode("[1]"))
        assertNull(readSupabaseErrorCode("""{"error_code":" "}"""))
    }

    @Test
    fun passwordChangeFailuresMatchTheirCodeOnlyWithTheirStatus() {
        // reauthentication_needed counts only under 403, identity_upgrade_required under 409 and
        // weak_password under 422; a 404 without a code gets the generic message.
        assertEquals(PasswordChangeResult.ReauthenticationNeeded, classifyPasswordChangeFailure(failure(403, "reauthentication_needed")))
        assertEquals(PasswordChangeResult.IdentityUpgradeRequired, classifyPasswordChangeFailure(failure(409, "identity_upgrade_required")))
        assertEquals(
            PasswordChangeResult.Failed("Choose a stronger password."),
            classifyPasswordChangeFailure(failure(422, "weak_password")),
        )
        // The same code under another status falls through to the server's own message.
        assertEquals(
            PasswordChangeResult.Failed("Server says reauthentication_needed"),
            classifyPasswordChangeFailure(failure(400, "reauthentication_needed")),
        )
        assertEquals(PasswordChangeResult.Failed("The password could not be updated."), classifyPasswordChangeFailure(failure(404)))
    }

    @Test
    fun newPasswordsAreCheckedForLengthBeforeTheyAreCompared() {
        // Length is checked first, so "short" against "different" reports length, not mismatch; 73
        // characters is one over the limit and exactly 12 passes.
        assertEquals("Use at least 12 characters.", validateNewPassword("short", "different"))
        assertEquals("Use at most 72 characters.", validateNewPassword("x".repeat(73), "x".repeat(73)))
        assertEquals("The passwords do not match.", validateNewPassword("long enough pw", "long enough pX"))
        assertNull(validateNewPassword("x".repeat(12), "x".repeat(12)))
    }

    @Test
    fun onlyARejectedRefreshEndsTheSessionAndTokensNeedAMinuteLeft() {
        assertEquals(AuthFailureKind.TERMINAL_SESSION, classifyAuthFailure("refresh_token", 401))
        assertEquals(AuthFailureKind.TRANSIENT, classifyAuthFailure("refresh_token", 500))
        assertEquals(AuthFailureKind.TRANSIENT, classifyAuthFailure("password", 401))
        // Reuse needs more than 60 000 ms left: expiry 160 001 at now 100 000 leaves 60 001 and
        // passes, 160 000 leaves exactly 60 000 and fails. The token just rejected and a blank
        // token are refused here.
        assertTrue(shouldReuseStoredAccessToken("t", expiresAtEpochMs = 160_001, rejectedAccessToken = null, nowEpochMs = 100_000))
        assertFalse(shouldReuseStoredAccessToken("t", expiresAtEpochMs = 160_000, rejectedAccessToken = null, nowEpochMs = 100_000))
        assertFalse(shouldReuseStoredAccessToken("t", expiresAtEpochMs = 999_999, rejectedAccessToken = "t", nowEpochMs = 100_000))
        assertFalse(shouldReuseStoredAccessToken(" ", expiresAtEpochMs = 999_999, rejectedAccessToken = null, nowEpochMs = 100_000))
    }

    @Test
    fun aStaleRequestGenerationIsRejected() {
        // advance makes the earlier capture stale, and commit with it throws CancellationException
        // without running its block.
        val generation = RequestGeneration()
        val captured = generation.capture()
        assertTrue(generation.isCurrent(captured))
        generation.advance()
        assertFalse(generation.isCurrent(captured))
        try {
            generation.commit(captured) { fail("a stale commit must not run") }
            fail("a stale commit must be cancelled")
        } catch (expected: java.util.concurrent.CancellationException) {
        }
    }
}
