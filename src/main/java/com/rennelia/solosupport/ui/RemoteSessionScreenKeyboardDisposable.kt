/*
 * Hides the keyboard on disposal, reading the shared state only then so the input view current at
 * that moment is used; a null value does nothing.
 */
package com.rennelia.solosupport.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.rennelia.solosupport.remote.RemoteKeyboardInputView

class RemoteSessionScreenKeyboardDisposable(
    private val keyboardInputViewDelegate: MutableState<RemoteKeyboardInputView?>,
) : DisposableEffectResult {
    override fun dispose() {
        keyboardInputViewDelegate.value?.hideKeyboard()
    }
}
