package com.rennelia.solosupport.remote

/**
 * One keyboard edit to replay on the host: backspaces first, then the inserted text, then forward
 * deletes (see RemoteKeyboardEncoder.keyEventsForEdit). The defaults describe an edit that types
 * nothing.
 */
data class RemoteTextEdit(
    val insertedText: String = "",
    val backspaceCount: Int = 0,
    val deleteCount: Int = 0,
)
