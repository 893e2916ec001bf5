/*
 * Keeps the text an input method is still composing, and turns composition events into edits to
 * replay remotely.
 */
package com.rennelia.solosupport.remote

class RemoteImeEditTracker {
    private var composingText = ""

    fun updateComposingText(nextText: String): RemoteTextEdit {
        composingText = nextText
        // Changes to composing text produce a default edit; that text is sent only when
        // composition finishes.
        return RemoteTextEdit()
    }

    fun commitText(text: String): RemoteTextEdit {
        composingText = ""
        return RemoteTextEdit(insertedText = text)
    }

    fun finishComposingText(): RemoteTextEdit {
        val edit = RemoteTextEdit(insertedText = composingText)
        composingText = ""
        return edit
    }
}
