package com.rennelia.solosupport.remote

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

/**
 * An invisible editor that owns the soft keyboard during a remote session. It keeps no text of its
 * own: everything the keyboard does is turned into host key presses (DOM key codes) or text edits
 * for the host, so the host's focused field is the only editor.
 */
class RemoteKeyboardInputView(
    context: Context,
    private val onHostKey: (Int, Boolean) -> Unit,
    private val onPaste: () -> Unit,
    private val onTextEdit: (RemoteTextEdit) -> Unit,
) : View(context) {
    private val imeEditTracker = RemoteImeEditTracker()

    init {
        // Focusable in touch mode, or requestFocus from a button tap would be refused.
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /** Focuses this view and asks for the soft keyboard. */
    fun showKeyboard() {
        requestFocus()
        context.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, 0)
    }

    fun hideKeyboard() {
        context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(windowToken, 0)
        clearFocus()
    }

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // No suggestions and no full-screen extract UI: the text lives on the host, there is
        // nothing here to correct or show.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or
            EditorInfo.IME_FLAG_NO_FULLSCREEN or
            EditorInfo.IME_ACTION_NONE
        return RemoteInputConnection()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        sendHostKey(event, pressed = true) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        sendHostKey(event, pressed = false) || super.onKeyUp(keyCode, event)

    /**
     * Keys without a DOM code (Back, volume, ...) are left to Android, so they still work while the
     * keyboard is up.
     */
    private fun sendHostKey(event: KeyEvent, pressed: Boolean): Boolean {
        val domKeyCode = RemoteKeyboardEncoder.domKeyCodeForAndroid(event.keyCode) ?: return false
        onHostKey(domKeyCode, pressed)
        return true
    }

    /** Composing updates give empty edits; those are not worth a callback. */
    private fun sendTextEdit(edit: RemoteTextEdit) {
        if (edit != RemoteTextEdit()) onTextEdit(edit)
    }

    /**
     * A dummy-mode connection (fullEditor = false) whose text calls are replaced rather than passed
     * to super: the base class would turn committed text into key events of its own and type it
     * twice.
     */
    private inner class RemoteInputConnection : BaseInputConnection(this, false) {
        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
            sendTextEdit(imeEditTracker.commitText(text?.toString().orEmpty()))
            return true
        }

        override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
            sendTextEdit(imeEditTracker.updateComposingText(text?.toString().orEmpty()))
            return true
        }

        override fun finishComposingText(): Boolean {
            sendTextEdit(imeEditTracker.finishComposingText())
            return true
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            sendTextEdit(
                RemoteTextEdit(
                    backspaceCount = beforeLength.coerceAtLeast(0),
                    deleteCount = afterLength.coerceAtLeast(0),
                ),
            )
            return true
        }

        override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean =
            deleteSurroundingText(beforeLength, afterLength)

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Soft keyboards send Enter, Delete and arrows this way rather than as text.
            when (event.action) {
                KeyEvent.ACTION_DOWN -> sendHostKey(event, pressed = true)
                KeyEvent.ACTION_UP -> sendHostKey(event, pressed = false)
            }
            return true
        }

        override fun performEditorAction(actionCode: Int): Boolean {
            // An editor action stands for the keyboard's Enter key.
            onHostKey(ENTER_KEY_CODE, true)
            onHostKey(ENTER_KEY_CODE, false)
            return true
        }

        override fun performContextMenuAction(id: Int): Boolean {
            // The keyboard's own paste goes to the host clipboard path; other menu actions have no
            // local text to act on.
            if (id == android.R.id.paste) onPaste()
            return true
        }
    }

    private companion object {
        const val ENTER_KEY_CODE = 13
    }
}
