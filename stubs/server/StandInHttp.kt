// Stand-in HTTP plumbing shared by the control plane, sign-in service and update feed stand-ins,
// used by tests and local runs: request reading, routing by path pattern and JSON replies.
package com.rennelia.solosupport.stubs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** Thrown by a handler to answer with an error status; the router turns it into the response. */
internal class HttpFailure(val status: Int, val body: JsonObject) : RuntimeException("HTTP $status $body")

/** The control plane's error shape: the app reads `error` as the code and `message` as the text it shows. */
internal fun apiFailure(status: Int, code: String, message: String): Nothing =
    throw HttpFailure(
        status,
        buildJsonObject {
            put("error", code)
            put("message", message)
        },
    )

/** The sign-in service's error shape: the app reads `error_code` (then `error`). */
internal fun signInFailure(status: Int, code: String, message: String): Nothing =
    throw HttpFailure(
        status,
        buildJsonObject {
            put("code", status)
            put("error_code", code)
            put("msg", message)
        },
    )

internal fun jsonResponse(status: Int, body: JsonElement): MockResponse =
    MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

internal fun ok(body: JsonElement = JsonObject(emptyMap())): MockResponse = jsonResponse(200, body)

/** One request as the handlers see it: decoded path segments, query, headers and the body text. */
internal class Call(private val request: RecordedRequest) {
    val method: String = request.method ?: "GET"
    val url: HttpUrl = requireNotNull(request.requestUrl) { "request without a URL" }
    val path: String = url.encodedPath

    // A copy is read so that tests calling takeRequest() still find the body.
    private val bodyText: String = request.body.clone().readUtf8()

    fun header(name: String): String? = request.getHeader(name)

    fun query(name: String): String? = url.queryParameter(name)

    /**
     * Matches `pattern` ("/api/sessions/{}/end") against this call and returns the `{}` segments,
     * decoded, or null when the method or shape differs.
     */
    fun route(method: String, pattern: String): List<String>? {
        if (this.method != method) return null
        val wanted = pattern.trim('/').split('/')
        val actual = url.pathSegments
        if (wanted.size != actual.size) return null
        val captured = mutableListOf<String>()
        for ((want, have) in wanted.zip(actual)) {
            when (want) {
                "{}" -> if (have.isEmpty()) return null else captured += have
                have -> Unit
                else -> return null
            }
        }
        return captured
    }

    /** An empty body counts as `{}`; anything that is not a JSON object is refused through [invalid]. */
    fun jsonBody(invalid: () -> Nothing): JsonObject {
        if (bodyText.isBlank()) return JsonObject(emptyMap())
        return runCatching { stubJson.parseToJsonElement(bodyText) as? JsonObject }.getOrNull() ?: invalid()
    }
}

/** A string field, or null when absent, null or not a string. */
internal fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
