package com.rennelia.solosupport.remote

/**
 * Whether this session is the one the technician is looking at. Each selection opens a new
 * clipboard generation, so host clipboard text that arrived while the session was selected is
 * applied only if the session is still selected in that same generation: text from before a
 * switch away and back is dropped. Read from data channel threads, written on the main thread.
 */
class RemoteSessionActivity {
    private var generation = 0L

    @Volatile
    var active: Boolean = false
        private set

    @Synchronized
    fun select(selected: Boolean) {
        // Only a change from inactive to active starts a new generation; reselecting keeps it.
        if (selected && !active) generation += 1
        active = selected
    }

    /** The current generation while active, null while inactive. */
    @Synchronized
    fun clipboardGeneration(): Long? = if (active) generation else null

    @Synchronized
    fun acceptsClipboard(generation: Long): Boolean = active && generation == this.generation
}
