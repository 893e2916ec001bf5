/*
 * When disposed, shows the system bars again and makes the window fit system windows once more; a
 * null activity makes disposal a no-op.
 */
package com.rennelia.solosupport.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class RemoteSessionWorkspaceWindowDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.let {
            // The systemBars type covers the status and navigation bars together.
            WindowInsetsControllerCompat(it.window, it.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
            WindowCompat.setDecorFitsSystemWindows(it.window, true)
        }
    }
}
