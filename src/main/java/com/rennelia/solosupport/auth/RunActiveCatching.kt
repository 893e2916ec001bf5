/*
 * Wraps a non-suspending block in a Result but lets cancellation escape. A cancelled coroutine
 * rethrows whether the block succeeded or failed, and any CancellationException, such as one from
 * RequestGeneration.check, is rethrown rather than captured.
 */
package com.rennelia.solosupport.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Like [runCatching], but never converts cooperative cancellation into an
 * ordinary result.
 */
internal suspend inline fun <T> runActiveCatching(
    crossinline block: () -> T,
): Result<T> {
    return try {
        block().also { currentCoroutineContext().ensureActive() }.let(Result.Companion::success)
    } catch (failure: Throwable) {
        currentCoroutineContext().ensureActive()
        if (failure is CancellationException) throw failure
        Result.failure(failure)
    }
}
