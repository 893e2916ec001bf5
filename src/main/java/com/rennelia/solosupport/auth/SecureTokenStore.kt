/*
 * Keeps the technician's sign-in state in encrypted shared preferences: a pending PKCE verifier,
 * plus one token session made of the access token, refresh token, expiry time and the service that
 * refreshes it. Session writes and clears commit synchronously and throw when the commit fails,
 * while verifier writes are applied in the background. Reads return null, zero or a default owner
 * when nothing is stored.
 */
package com.rennelia.solosupport.auth

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureTokenStore(context: Context) {
    /**
     * Building the store fails outright if the master key or the encrypted file cannot be opened;
     * there is no plain storage to fall back on.
     */
    private val prefs = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // SIV encrypts key names deterministically, so the same name always finds its entry, while
        // GCM protects the values.
        EncryptedSharedPreferences.create(
            context,
            "solo_support_technician_auth",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse { error ->
        throw IllegalStateException("Encrypted token storage is unavailable on this device.", error)
    }

    fun writePkceVerifier(value: String) {
        prefs.edit().putString(KEY_PKCE_VERIFIER, value).apply()
    }

    fun readPkceVerifier(): String? = prefs.getString(KEY_PKCE_VERIFIER, null)

    fun clearPkceVerifier() {
        prefs.edit().remove(KEY_PKCE_VERIFIER).apply()
    }

    fun writeTokenSession(
        accessToken: String,
        refreshToken: String?,
        expiresAtEpochMs: Long,
        refreshOwner: SessionRefreshOwner,
    ) {
        // A null refreshToken removes the stored one, because putString with null acts as a
        // removal.
        val persisted = prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putLong(KEY_EXPIRES_AT, expiresAtEpochMs)
            .putString(KEY_REFRESH_OWNER, refreshOwner.name)
            .commit()
        if (!persisted) {
            throw IllegalStateException("Could not persist the refreshed technician session.")
        }
    }

    fun readAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun readRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    /**
     * Zero when nothing is stored, so any expiry check treats the token as long expired.
     */
    fun readExpiresAtEpochMs(): Long = prefs.getLong(KEY_EXPIRES_AT, 0L)

    fun readRefreshOwner(): SessionRefreshOwner =
        runCatching {
            // A missing or unknown name makes valueOf throw, which falls back to SUPABASE.
            SessionRefreshOwner.valueOf(prefs.getString(KEY_REFRESH_OWNER, null).orEmpty())
        }.getOrDefault(SessionRefreshOwner.SUPABASE)

    /**
     * Leaves the PKCE verifier in place, so a pending browser sign-in can still complete.
     */
    fun clearSession() {
        val cleared = prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_REFRESH_OWNER)
            .commit()
        if (!cleared) {
            throw IllegalStateException("Could not clear the technician session.")
        }
    }

    /**
     * Removes every entry, including the PKCE verifier.
     */
    fun clear() {
        val cleared = prefs.edit()
            .clear()
            .commit()
        if (!cleared) {
            throw IllegalStateException("Could not clear technician authentication data.")
        }
    }

    private companion object {
        const val KEY_PKCE_VERIFIER = "supabase_pkce_verifier"
        const val KEY_ACCESS_TOKEN = "supabase_access_token"
        const val KEY_REFRESH_TOKEN = "supabase_refresh_token"
        const val KEY_EXPIRES_AT = "supabase_expires_at"
        const val KEY_REFRESH_OWNER = "session_refresh_owner"
    }
}
