/*
 * When Compose disposes the effect that returned this result, it detaches the observer from the
 * owner's lifecycle.
 */
package com.rennelia.solosupport.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoteSessionObserverDisposer(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() {
    this.lifecycleOwner.lifecycle.removeObserver(this.observer)
  }
}
