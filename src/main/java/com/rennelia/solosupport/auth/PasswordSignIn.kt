/*
 * Handles password sign-in and password replacement. The email is trimmed, then an optional
 * Supabase password grant runs, then the legacy control-plane login runs. A Supabase session ends
 * the flow early. Throttled or unavailable grants throw. A rejected grant still reaches the legacy
 * login, and its error code is kept so a later 401 can show the email-not-confirmed copy. The
 * remaining functions turn HTTP status codes and server error codes into user-facing messages, or
 * into password-change results, before anything reaches the UI.
 */
package com.rennelia.solosupport.auth

import com.rennelia.solosupport.data.ControlPlaneException
import com.rennelia.solosupport.data.LoginResponse
import com.rennelia.solosupport.data.errorCode
import com.rennelia.solosupport.data.userMessage
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Smallest accepted replacement password length. */
const val MIN_PASSWORD_LENGTH = 12

/** Largest accepted replacement password length. */
const val MAX_PASSWORD_LENGTH = 72

private val lenientJson = Json { ignoreUnknownKeys = true }

fun normalizeSignInEmail(email: String): String = email.trim()

/** Maps a failed Supabase password grant to throttled, unavailable or rejected. */
fun classifySupabasePasswordGrantFailure(
    statusCode: Int,
    body: String,
    json: Json = lenientJson,
): SupabaseGrantOutcome = when {
    // Any status below 500 other than 429 counts as a rejection, including statuses that are not
    // 4xx. For example, 400 with {"error_code":"invalid_credentials"} gives
    // Rejected("invalid_credentials").
    statusCode == 429 -> SupabaseGrantOutcome.Throttled
    statusCode >= 500 -> SupabaseGrantOutcome.Unavailable
    else -> SupabaseGrantOutcome.Rejected(readSupabaseErrorCode(body, json))
}

/**
 * Reads `error_code` (falling back to `error`) from a Supabase Auth error body.
 * Returns null when the body cannot be parsed or the value is blank.
 */
fun readSupabaseErrorCode(body: String, json: Json = lenientJson): String? =
    runCatching {
        // Malformed JSON, or a non-object or nested value, throws inside runCatching and yields
        // null. A blank `error_code` does not fall back to `error`, because the fallback applies
        // only when the key is absent.
        val root = json.parseToJsonElement(body) as? JsonObject ?: return@runCatching null
        (root["error_code"] ?: root["error"])?.jsonPrimitive?.content?.takeIf(String::isNotBlank)
    }.getOrNull()

/**
 * Runs the two-step password sign-in: the Supabase grant when one is supplied,
 * then the legacy control-plane login unless the grant produced a session.
 */
suspend fun runPasswordSignIn(
    email: String,
    password: String,
    supabaseGrant: (suspend (String, String) -> SupabaseGrantOutcome)?,
    legacyLogin: suspend (String, String) -> LoginResponse,
): PasswordSignInResult {
    val normalizedEmail = normalizeSignInEmail(email)
    // A null grant function gives a null outcome, so the legacy login runs with no Supabase code.
    // A Session returns at once, and a missing refresh token becomes an empty string.
    val supabaseErrorCode = when (val outcome = supabaseGrant?.invoke(normalizedEmail, password)) {
        is SupabaseGrantOutcome.Session -> return PasswordSignInResult(
            accessToken = outcome.accessToken,
            refreshToken = outcome.refreshToken.orEmpty(),
            expiresInSeconds = outcome.expiresInSeconds,
            refreshOwner = SessionRefreshOwner.SUPABASE,
            needsIdentityUpgrade = false,
        )
        // Throttling and outages stop here without trying the legacy login.
        SupabaseGrantOutcome.Throttled -> throw AuthException(SIGN_IN_THROTTLED_MESSAGE)
        SupabaseGrantOutcome.Unavailable -> throw AuthException(SIGN_IN_UNAVAILABLE_MESSAGE)
        is SupabaseGrantOutcome.Rejected -> outcome.errorCode
        null -> null
    }
    // Only ControlPlaneException is turned into an AuthException; any other failure propagates
    // unchanged.
    val response = try {
        legacyLogin(normalizedEmail, password)
    } catch (error: ControlPlaneException) {
        throw AuthException(credentialLoginFailureMessage(error, supabaseErrorCode))
    }
    // When the legacy response reports the Supabase path, Supabase owns refresh and no identity
    // upgrade is flagged. Otherwise a null needsIdentityUpgrade counts as false.
    val supabasePath = response.loginPath == "supabase"
    return PasswordSignInResult(
        accessToken = response.accessToken,
        refreshToken = response.refreshToken,
        expiresInSeconds = response.expiresIn,
        refreshOwner = if (supabasePath) {
            SessionRefreshOwner.SUPABASE
        } else {
            SessionRefreshOwner.CONTROL_PLANE
        },
        needsIdentityUpgrade = !supabasePath && response.needsIdentityUpgrade == true,
    )
}

/** Maps a control-plane failure to user-facing copy. */
fun credentialLoginFailureMessage(error: ControlPlaneException, supabaseErrorCode: String?): String =
    when {
        // This must come before the generic 401 branch, or an unconfirmed email would read as
        // wrong credentials.
        error.statusCode == 401 && supabaseErrorCode == "email_not_confirmed" ->
            EMAIL_NOT_CONFIRMED_MESSAGE
        error.statusCode == 401 || error.statusCode == 400 -> INVALID_CREDENTIALS_MESSAGE
        // A 403 with any other code drops to the fallback branch.
        error.statusCode == 403 && error.errorCode == "no_workspace" -> NO_WORKSPACE_MESSAGE
        error.statusCode == 429 -> SIGN_IN_THROTTLED_MESSAGE
        // Anything unmatched uses the server's message when there is one; for example, a 404
        // without one gives "Sign-in failed (404).".
        error.statusCode >= 500 -> SIGN_IN_UNAVAILABLE_MESSAGE
        else -> error.userMessage ?: "Sign-in failed (${error.statusCode})."
    }

/**
 * Validates a replacement password before it reaches any endpoint. Returns a calm,
 * specific reason, or null when the values are acceptable.
 */
fun validateNewPassword(password: String, confirmation: String): String? = when {
    // Checks run in order, so an 11-character mismatched pair reports the length first. Length
    // counts UTF-16 chars, not code points.
    password.length < MIN_PASSWORD_LENGTH -> "Use at least $MIN_PASSWORD_LENGTH characters."
    password.length > MAX_PASSWORD_LENGTH -> "Use at most $MAX_PASSWORD_LENGTH characters."
    password != confirmation -> "The passwords do not match."
    else -> null
}

/** Classifies a failed password-change request into a result for the UI. */
fun classifyPasswordChangeFailure(error: ControlPlaneException): PasswordChangeResult = when {
    // Each specific branch needs both the status and the code to match; a 422 with any other code
    // reaches the fallback.
    error.statusCode == 403 && error.errorCode == "reauthentication_needed" ->
        PasswordChangeResult.ReauthenticationNeeded
    error.statusCode == 409 && error.errorCode == "identity_upgrade_required" ->
        PasswordChangeResult.IdentityUpgradeRequired
    error.statusCode == 400 && error.errorCode == "invalid_nonce" ->
        PasswordChangeResult.Failed("That confirmation code is not valid. Request a new one.")
    error.statusCode == 422 && error.errorCode == "same_password" ->
        PasswordChangeResult.Failed("Choose a password you have not used for this account.")
    error.statusCode == 422 && error.errorCode == "weak_password" ->
        PasswordChangeResult.Failed("Choose a stronger password.")
    error.statusCode == 429 ->
        PasswordChangeResult.Failed("Too many attempts. Wait a minute and try again.")
    error.statusCode >= 500 ->
        PasswordChangeResult.Failed("Passwords cannot be changed right now. Try again later.")
    else ->
        PasswordChangeResult.Failed(error.userMessage ?: "The password could not be updated.")
}

/** Instructions for a delivered identity-upgrade email. Never mentions any token. */
fun identityUpgradeSentMessage(delivery: String): String =
    if (delivery == "recovery") {
        "Check your email. You already have a RenneLia account: use the link to set its password, then sign in with that email and password."
    } else {
        "Check your email for an invitation. Accept it and choose a password, then sign in with that email and password."
    }

const val EMAIL_NOT_CONFIRMED_MESSAGE = "Confirm your email address first. Check your inbox for the confirmation link."
const val INVALID_CREDENTIALS_MESSAGE = "Incorrect email or password."
const val NO_WORKSPACE_MESSAGE = "This RenneLia account is not a member of a SoLo Support workspace yet. Ask your administrator to invite this email."
const val SIGN_IN_THROTTLED_MESSAGE = "Too many sign-in attempts. Wait a minute and try again."
const val SIGN_IN_UNAVAILABLE_MESSAGE = "Sign-in is temporarily unavailable. Check your connection and try again."
