/*
 * Supplies a disposable effect result whose dispose call does nothing.
 */
package com.rennelia.solosupport.ui

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
