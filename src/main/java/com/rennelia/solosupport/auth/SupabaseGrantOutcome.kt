/*
 * Models a Supabase password grant's result as one of four cases: a session with its tokens and
 * lifetime in seconds, two cases carrying no data, or a rejection with an optional error code.
 */
package com.rennelia.solosupport.auth

/** What a Supabase password grant came to; see classifySupabasePasswordGrantFailure. */
sealed class SupabaseGrantOutcome {
    data class Session(
        val accessToken: String,
        val refreshToken: String?,
        val expiresInSeconds: Long,
    ) : SupabaseGrantOutcome()

    data object Throttled : SupabaseGrantOutcome()

    data object Unavailable : SupabaseGrantOutcome()

    /**
     * The error code is nullable, so a rejection can arrive without one.
     */
    data class Rejected(val errorCode: String?) : SupabaseGrantOutcome()
}
