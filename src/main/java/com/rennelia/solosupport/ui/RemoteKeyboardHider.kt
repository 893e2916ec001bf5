/*
 * On dispose, hides the keyboard of the remote keyboard input view that the shared state holds at
 * that moment. The state is read only when dispose runs, so a view set after construction is still
 * used, and a null value does nothing.
 */
package com.rennelia.solosupport.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.rennelia.solosupport.remote.RemoteKeyboardInputView

private class RemoteKeyboardHider(
    private val keyboardInputView: MutableState<RemoteKeyboardInputView?>
) : DisposableEffectResult {
    override fun dispose() {
        keyboardInputView.value?.hideKeyboard()
    }
}
