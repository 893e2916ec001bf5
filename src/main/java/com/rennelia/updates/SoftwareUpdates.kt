package com.rennelia.updates

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Checks the update feed for a newer build. The feed is one JSON object:
 * `{"latestVersion": "0.1.50", "downloadUrl": "https://…"}`.
 */
object SoftwareUpdates {
    /** The feed's address; the solosupport.updatesUrl system property points it elsewhere. */
    private val feedUrl: String
        get() = System.getProperty("solosupport.updatesUrl", "https://updates.example/technician/android.json")

    data class Result(
        val message: String,
        /** Set only when the feed offers a newer version. */
        val downloadUrl: String?,
    )

    /**
     * Blocking; call it off the main thread. Pre-release versions ("0.2.0-beta1") are offered only
     * when [includePrereleases] is set. Throws IOException with a message the card can show.
     */
    fun check(installedVersion: String, includePrereleases: Boolean): Result {
        val feed = try {
            val connection = URL(feedUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("The update server answered ${connection.responseCode}. Try again later.")
                }
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        } catch (error: IOException) {
            throw IOException(error.message?.takeIf { it.startsWith("The update server") } ?: "Could not reach the update server. Try again.", error)
        } catch (error: org.json.JSONException) {
            throw IOException("The update server sent an unreadable answer. Try again later.", error)
        }
        val latest = feed.optString("latestVersion")
        val downloadUrl = feed.optString("downloadUrl").takeIf { it.isNotBlank() }
        val offered = latest.isNotBlank() && downloadUrl != null &&
            (includePrereleases || !latest.contains('-')) &&
            compareVersions(latest, installedVersion) > 0
        return if (offered) {
            Result("Version $latest is available.", downloadUrl)
        } else {
            Result("You have the latest version ($installedVersion).", null)
        }
    }

    /**
     * Compares dotted versions number by number ("0.1.10" is newer than "0.1.9"); a missing part
     * counts as 0 and a pre-release suffix is ignored.
     */
    fun compareVersions(left: String, right: String): Int {
        val a = left.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val b = right.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
