/*
 * Tracks which authentication context is current with a counter. Callers capture the value before
 * async work, and any later advance makes that captured value stale. Every method locks the
 * instance, so commit checks and runs its action with no advance in between.
 */
package com.rennelia.solosupport.auth

import java.util.concurrent.CancellationException

/** Rejects completions that belong to an abandoned authentication context. */
class RequestGeneration {
    private var value = 0L

    @Synchronized
    fun capture(): Long = value

    @Synchronized
    fun advance(action: () -> Unit = {}): Long {
        value += 1
        // The action runs under the lock after the increment, so it sees the new generation.
        action()
        return value
    }

    @Synchronized
    fun check(expected: Long) {
        if (expected != value) throw CancellationException("The authentication context changed.")
    }

    @Synchronized
    fun isCurrent(expected: Long): Boolean = expected == value

    @Synchronized
    fun <T> commit(expected: Long, action: () -> T): T {
        check(expected)
        return action()
    }
}
