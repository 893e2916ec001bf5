/*
 * Keeps the user's light, dark or system appearance choice, decides inside composition whether the
 * dark palette applies, and stores the choice by enum name in a private preferences file; load and
 * save use the same file and key.
 */
package com.rennelia.solosupport.ui

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

/** The app-wide light/dark/system appearance. */
enum class AppearanceMode(val label: String) {
    System("System"),
    Light("Light"),
    Dark("Dark");

    /** Whether this mode renders the dark palette right now. */
    @Composable
    fun resolveDark(): Boolean = when (this) {
        System -> isSystemInDarkTheme()
        Light -> false
        Dark -> true
    }

    companion object {
        private const val PREFS = "solosupport_ui"
        private const val KEY = "appearance"

        /** Read the persisted mode (defaults to [System]). */
        fun load(context: Context): AppearanceMode {
            val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)
            // Matching is by exact enum name, so renaming an entry makes older saved values fall
            // back to System.
            return entries.firstOrNull { it.name == saved } ?: System
        }

        fun save(context: Context, mode: AppearanceMode) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, mode.name).apply()
        }
    }
}
