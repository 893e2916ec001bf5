/*
 * Gives Compose a disposal result whose dispose call does nothing at all.
 */
package com.rennelia.solosupport.ui

import androidx.compose.runtime.DisposableEffectResult

class RemoteSessionScreenEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
