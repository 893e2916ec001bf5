/*
 * Turns typed text, text edits and Android key codes into press and release sequences using
 * DOM-style key codes. Text goes through encodeCharacter one character at a time to become
 * strokes. Each stroke then expands into events, with Shift wrapped around the key when needed.
 * Characters with no mapping are silently dropped.
 */
package com.rennelia.solosupport.remote

import android.view.KeyEvent

object RemoteKeyboardEncoder {
    /**
     * mapNotNull drops every unmapped character, so the result can be shorter than the text; for
     * example "é!" yields one stroke, 49 with Shift.
     */
    fun encodeText(text: String): List<RemoteKeyStroke> = text.mapNotNull(::encodeCharacter)

    fun keyEventsForText(text: String): List<RemoteKeyEvent> = encodeText(text)
        .flatMap(::keyEventsForStroke)

    /**
     * Order matters: backspaces remove text before the cursor, the new text is then typed, and
     * forward deletes remove text after it. With backspaceCount 2, insertedText "a" and
     * deleteCount 0, this gives two press/release pairs of 8, then one pair of 65.
     */
    fun keyEventsForEdit(edit: RemoteTextEdit): List<RemoteKeyEvent> = buildList {
        repeat(edit.backspaceCount) {
            addAll(keyEventsForKeyCode(8))
        }
        addAll(keyEventsForText(edit.insertedText))
        repeat(edit.deleteCount) {
            addAll(keyEventsForKeyCode(46))
        }
    }

    // Maps Android key codes to DOM keyCode values; letters, digits, numpad digits and F1-F12 by offset.
    fun domKeyCodeForAndroid(androidKeyCode: Int): Int? = when (androidKeyCode) {
        in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> androidKeyCode + 36
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> androidKeyCode + 41
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> androidKeyCode - 48
        in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 -> androidKeyCode - 19
        // The range arms above are checked first; for example, KEYCODE_A (29) gives 65, KEYCODE_0
        // (7) gives 48, KEYCODE_NUMPAD_0 (144) gives 96 and KEYCODE_F1 (131) gives 112. Codes not
        // listed return null.
        KeyEvent.KEYCODE_LEFT_BRACKET -> 219
        KeyEvent.KEYCODE_BACKSLASH -> 220
        KeyEvent.KEYCODE_RIGHT_BRACKET -> 221
        KeyEvent.KEYCODE_NUM_LOCK -> 144
        KeyEvent.KEYCODE_DPAD_UP -> 38
        KeyEvent.KEYCODE_DPAD_DOWN -> 40
        KeyEvent.KEYCODE_DPAD_LEFT -> 37
        KeyEvent.KEYCODE_DPAD_RIGHT -> 39
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> 13
        KeyEvent.KEYCODE_DEL -> 8
        KeyEvent.KEYCODE_TAB -> 9
        KeyEvent.KEYCODE_SPACE -> 32
        KeyEvent.KEYCODE_ESCAPE -> 27
        KeyEvent.KEYCODE_FORWARD_DEL -> 46
        KeyEvent.KEYCODE_INSERT -> 45
        KeyEvent.KEYCODE_MOVE_HOME -> 36
        KeyEvent.KEYCODE_MOVE_END -> 35
        KeyEvent.KEYCODE_PAGE_UP -> 33
        KeyEvent.KEYCODE_PAGE_DOWN -> 34
        KeyEvent.KEYCODE_COMMA -> 188
        KeyEvent.KEYCODE_PERIOD -> 190
        KeyEvent.KEYCODE_SLASH -> 191
        KeyEvent.KEYCODE_SEMICOLON -> 186
        KeyEvent.KEYCODE_APOSTROPHE -> 222
        KeyEvent.KEYCODE_GRAVE -> 192
        KeyEvent.KEYCODE_MINUS -> 189
        KeyEvent.KEYCODE_EQUALS -> 187
        // Left and right modifier keys share one code each, so the side is not passed on.
        KeyEvent.KEYCODE_SHIFT_LEFT,
        KeyEvent.KEYCODE_SHIFT_RIGHT -> 16
        KeyEvent.KEYCODE_CTRL_LEFT,
        KeyEvent.KEYCODE_CTRL_RIGHT -> 17
        KeyEvent.KEYCODE_ALT_LEFT,
        KeyEvent.KEYCODE_ALT_RIGHT -> 18
        KeyEvent.KEYCODE_META_LEFT,
        KeyEvent.KEYCODE_META_RIGHT -> 91
        KeyEvent.KEYCODE_NUMPAD_DIVIDE -> 111
        KeyEvent.KEYCODE_NUMPAD_MULTIPLY -> 106
        KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> 109
        KeyEvent.KEYCODE_NUMPAD_ADD -> 107
        KeyEvent.KEYCODE_NUMPAD_DOT -> 110
        KeyEvent.KEYCODE_CAPS_LOCK -> 20
        KeyEvent.KEYCODE_SCROLL_LOCK -> 145
        KeyEvent.KEYCODE_BREAK -> 19
        else -> null
    }

    /**
     * Shift is pressed before the key and released after it, so a stroke yields two or four
     * events; for '!' these are 16 down, 49 down, 49 up, 16 up.
     */
    private fun keyEventsForStroke(stroke: RemoteKeyStroke): List<RemoteKeyEvent> = buildList {
        if (stroke.shift) {
            add(RemoteKeyEvent(16, true))
        }
        add(RemoteKeyEvent(stroke.keyCode, true))
        add(RemoteKeyEvent(stroke.keyCode, false))
        if (stroke.shift) {
            add(RemoteKeyEvent(16, false))
        }
    }

    /**
     * Used for edit keys, which never need Shift: one press, then one release.
     */
    private fun keyEventsForKeyCode(keyCode: Int): List<RemoteKeyEvent> = listOf(
        RemoteKeyEvent(keyCode, true),
        RemoteKeyEvent(keyCode, false),
    )

    /**
     * Letters use the code of their uppercase character, so 'a' gives 65 without Shift and 'A'
     * gives 65 with Shift. Digits keep their own codes, 48 to 57. Shifted symbols reuse the code
     * of the key they share, such as ':' on 186 and '!' to ')' on the digit row. Anything else,
     * including non-ASCII letters, returns null.
     */
    private fun encodeCharacter(character: Char): RemoteKeyStroke? = when (character) {
        in 'a'..'z' -> RemoteKeyStroke(character.uppercaseChar().code)
        in 'A'..'Z' -> RemoteKeyStroke(character.code, shift = true)
        in '0'..'9' -> RemoteKeyStroke(character.code)
        ' ' -> RemoteKeyStroke(32)
        '\t' -> RemoteKeyStroke(9)
        '\n', '\r' -> RemoteKeyStroke(13)
        '\b' -> RemoteKeyStroke(8)
        ',' -> RemoteKeyStroke(188)
        '<' -> RemoteKeyStroke(188, shift = true)
        '.' -> RemoteKeyStroke(190)
        '>' -> RemoteKeyStroke(190, shift = true)
        '/' -> RemoteKeyStroke(191)
        '?' -> RemoteKeyStroke(191, shift = true)
        ';' -> RemoteKeyStroke(186)
        ':' -> RemoteKeyStroke(186, shift = true)
        '\'' -> RemoteKeyStroke(222)
        '"' -> RemoteKeyStroke(222, shift = true)
        '[' -> RemoteKeyStroke(219)
        '{' -> RemoteKeyStroke(219, shift = true)
        ']' -> RemoteKeyStroke(221)
        '}' -> RemoteKeyStroke(221, shift = true)
        '\\' -> RemoteKeyStroke(220)
        '|' -> RemoteKeyStroke(220, shift = true)
        '`' -> RemoteKeyStroke(192)
        '~' -> RemoteKeyStroke(192, shift = true)
        '-' -> RemoteKeyStroke(189)
        '_' -> RemoteKeyStroke(189, shift = true)
        '=' -> RemoteKeyStroke(187)
        '+' -> RemoteKeyStroke(187, shift = true)
        '!' -> RemoteKeyStroke(49, shift = true)
        '@' -> RemoteKeyStroke(50, shift = true)
        '#' -> RemoteKeyStroke(51, shift = true)
        '$' -> RemoteKeyStroke(52, shift = true)
        '%' -> RemoteKeyStroke(53, shift = true)
        '^' -> RemoteKeyStroke(54, shift = true)
        '&' -> RemoteKeyStroke(55, shift = true)
        '*' -> RemoteKeyStroke(56, shift = true)
        '(' -> RemoteKeyStroke(57, shift = true)
        ')' -> RemoteKeyStroke(48, shift = true)
        else -> null
    }
}
