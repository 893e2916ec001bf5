package com.rennelia.solosupport.auth

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend inline fun <T> runActiveCatching(block: () -> T): Result<T> =
    try {
        val value = block()
        // A block finishing after cancellation still ends in cancellation, not success.
        coroutineContext.ensureActive()
        Result.success(value)
    } catch (error: Throwable) {
        coroutineContext.ensureActive()
        // Cancellation is rethrown, never wrapped in a failure Result.
        if (error is CancellationException) throw error
        Result.failure(error)
    }
