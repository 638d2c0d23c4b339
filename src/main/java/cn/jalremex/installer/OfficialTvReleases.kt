/*
 * Fetches the tv.json release manifest from the release page over HTTPS and returns the highest
 * published TV version. The manifest must name the TV package and list releases, each with a
 * versionCode and a versionName. Any status other than 200 (redirects are not followed) or an
 * empty list raises an exception, and the connection is disconnected on every path.
 */
package cn.jalremex.installer

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal const val RELEASE_PAGE = "https://www.releases-host.example/releases/"

internal fun latestOfficialTvVersion(): TvVersion {
    val connection = URL("${RELEASE_PAGE}tv.json")
        .openConnection() as HttpsURLConnection
    try {
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IOException(connection.responseCode.toString())
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        val manifest = JSONObject(body)
        require(manifest.getString("packageName") == TV)
        val releases = manifest.getJSONArray("releases")
        // Picks by versionCode, not by manifest order: codes 3, 7 and 5 return the entry with 7.
        return (0 until releases.length()).map { index ->
            val release = releases.getJSONObject(index)
            TvVersion(release.getLong("versionCode"), release.getString("versionName"))
        }.maxByOrNull(TvVersion::code) ?: throw IOException("尚无已发布的版本")
    } finally {
        connection.disconnect()
    }
}
