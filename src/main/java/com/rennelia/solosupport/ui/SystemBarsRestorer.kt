/*
 * On dispose, shows the system bars again and sets the window to fit system windows, using the
 * activity's window and decor view. A null activity does nothing.
 */
package com.rennelia.solosupport.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class SystemBarsRestorer(
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.let { currentActivity ->
            WindowInsetsControllerCompat(currentActivity.window, currentActivity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
            // Passing true makes the decor view inset its content for the system bars again, so
            // content no longer draws behind them.
            WindowCompat.setDecorFitsSystemWindows(currentActivity.window, true)
        }
    }
}
