package com.rennelia.solosupport.data

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Subclasses IOException so existing I/O error handling catches it while keeping the HTTP-style
 * status code.
 */
class ControlPlaneException(val statusCode: Int, message: String) : IOException(message)

private val errorBodyJson = Json { ignoreUnknownKeys = true }

/**
 * The JSON error body the exception carries as its message, or null when the message is a plain
 * reason phrase or not an object.
 */
private val ControlPlaneException.errorBody: JsonObject?
    get() = runCatching { errorBodyJson.parseToJsonElement(message.orEmpty()) as? JsonObject }.getOrNull()

private fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf(String::isNotBlank)

/** The server's machine-readable error code, such as no_workspace or weak_password. */
val ControlPlaneException.errorCode: String?
    get() = errorBody?.let { it.text("error") ?: it.text("code") }

/** The server's user-facing explanation, when its error body carries one. */
val ControlPlaneException.userMessage: String?
    get() = errorBody?.text("message")
