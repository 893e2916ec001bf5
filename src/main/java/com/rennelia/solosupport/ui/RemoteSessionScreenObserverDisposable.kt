/*
 * Unregisters a lifecycle observer from its owner when the Compose effect is disposed, so the
 * observer stops receiving lifecycle events afterwards.
 */
package com.rennelia.solosupport.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoteSessionScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
