package com.rennelia.solosupport.data

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Subclasses IOException so existing I/O error handling catches it while keeping the HTTP-style
 * status code.
 */
class ControlPlaneException(val statusCode: Int, val body: String) : IOException(
    // The user reads the server's message, not the JSON error body that carries it.
    parseErrorBody(body)?.let { it.text("message") ?: "The request failed ($statusCode)." } ?: body
)

private val errorBodyJson = Json { ignoreUnknownKeys = true }

/** The JSON error body, or null when the body is a plain reason phrase or not an object. */
private fun parseErrorBody(body: String): JsonObject? =
    runCatching { errorBodyJson.parseToJsonElement(body) as? JsonObject }.getOrNull()

private val ControlPlaneException.errorBody: JsonObject?
    get() = parseErrorBody(body)

private fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf(String::isNotBlank)

/** The server's machine-readable error code, such as no_workspace or weak_password. */
val ControlPlaneException.errorCode: String?
    get() = errorBody?.let { it.text("error") ?: it.text("code") }

/** The server's user-facing explanation, when its error body carries one. */
val ControlPlaneException.userMessage: String?
    get() = errorBody?.text("message")
