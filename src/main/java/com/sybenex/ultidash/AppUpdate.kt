/*
 * Checks a server for a newer APK and, after the user agrees, downloads it and hands it to the
 * system installer. check works on a background thread: it builds the origin from the base URL,
 * fetches a JSON version record with the session cookie, and compares its versionCode with the
 * build's own number. All dialogs and the install activity are posted back to the main looper. The
 * update dialog is the only route into download, which writes the APK to a fixed cache file and
 * discards it unless its package name matches this app. Failures stay silent except during a
 * manual check.
 */
package com.sybenex.ultidash

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Eenvoudige in-app updater: bij elke start vraagt de app aan de
 * server welke versie beschikbaar is. Is die nieuwer dan wat er draait, dan
 * verschijnt er een dialoog. Na bevestigen wordt de APK op de achtergrond
 * gedownload en opent het Android-installatiescherm.
 *
 * Update-traffic gaat buiten de WebView om (eigen HttpURLConnection), dus
 * hier moet de sessie-cookie handmatig mee — dezelfde als MainActivity in de
 * WebView zet.
 */
object AppUpdate {

    // Dezelfde cookie-naam/-waarde als MainActivity injecteert in de WebView.
    const val COOKIE_NAME = "authtoken"

    /**
     * Controleert op een nieuwere APK. `manual = true` toont ook een bericht als
     * er GEEN update is, en foutmeldingen — zodat iemand die gericht checkt ziet
     * wat er gebeurt. Bij de automatische check (start) blijft het stil behalve
     * bij een beschikbare update.
     */
    fun check(context: Context, baseUrl: String, manual: Boolean = false) {
        // Network I/O runs off the main thread, because Android throws
        // NetworkOnMainThreadException there.
        Thread {
            try {
                val base = URL(baseUrl)
                val origin = "${base.protocol}://${base.authority}"
                val conn = (URL("$origin$API_SUFFIX/versie").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000
                    setRequestProperty("Cookie", "$COOKIE_NAME=appdash_YOUR_TOKEN_HERE")
                }
                // The connection is disconnected even when reading throws. An HTTP error status
                // (inputStream throws) or a body that isn't JSON ends up in the catch below.
                val info = JSONObject(try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() })

                // A missing versionCode reads as 0, which is never greater than current, so no
                // dialog appears. A missing versionName yields an empty name in the messages.
                val remote = info.optInt("versionCode", 0)
                val newName = info.optString("versionName", "")
                // versionCode van deze build
                val current = 9

                // The comparison is strict: remote 10 against current 9 offers the update, while
                // remote 9 or lower does not.
                if (remote > current) {
                    // AlertDialog has to be built on the UI thread, hence the post to the main
                    // looper.
                    Handler(Looper.getMainLooper()).post { showDialog(context, origin, newName) }
                } else if (manual) {
                    Handler(Looper.getMainLooper()).post {
                        AlertDialog.Builder(context)
                            .setTitle("Geen update nodig")
                            .setMessage("Je draait al de nieuwste versie ($newName).")
                            .setPositiveButton("Ok", null)
                            .show()
                    }
                }
            } catch (e: Exception) {
                // During the automatic start-up check every failure is swallowed without feedback.
                if (manual) {
                    Handler(Looper.getMainLooper()).post {
                        AlertDialog.Builder(context)
                            .setTitle("Update checken mislukt")
                            .setMessage(e.message ?: "Geen verbinding met de update-server.")
                            .setPositiveButton("Ok", null)
                            .show()
                    }
                }
            }
        }.start()
    }

    /**
     * Runs on the main thread, posted from check. Its positive button is the only caller of
     * download, and "Later" or cancelling simply leaves the check to run again on the next start.
     */
    private fun showDialog(context: Context, origin: String, newName: String) {
        AlertDialog.Builder(context)
            .setTitle("Update beschikbaar")
            .setMessage("UltiDash $newName is beschikbaar. Nu installeren?")
            .setPositiveButton("Installeren") { _, _ -> download(context, origin) }
            .setNegativeButton("Later", null)
            .setCancelable(true)
            .show()
    }

    /** Downloadt de APK naar de cache en start het install-scherm. */
    private fun download(context: Context, origin: String) {
        Thread {
            try {
                val conn = (URL("$origin$API_SUFFIX/apk").openConnection() as HttpURLConnection).apply {
                    // The read timeout is 60 s here instead of 8 s, allowing longer gaps while the
                    // APK body streams in.
                    connectTimeout = 8000; readTimeout = 60000
                    setRequestProperty("Cookie", "$COOKIE_NAME=appdash_YOUR_TOKEN_HERE")
                }
                // The file name is fixed, so each download overwrites the previous one in the
                // cache.
                val out = File(context.cacheDir, "ultidash-update.apk")
                // Both streams are closed by use, and the connection is disconnected whether or
                // not the copy succeeds.
                try { conn.inputStream.use { input -> out.outputStream().use { output -> input.copyTo(output) } } } finally { conn.disconnect() }

                // Alleen een APK van dit pakket doorgeven; Android controleert bij
                // installatie dan zelf dat de ondertekening gelijk is aan deze app.
                val archive = context.packageManager.getPackageArchiveInfo(out.path, 0)
                // A file that can't be parsed gives a null archive, which also fails this
                // comparison, so the file is deleted and the thread ends without any message.
                if (archive?.packageName != context.packageName) {
                    out.delete()
                    return@Thread
                }

                // getUriForFile throws if no provider with this authority covers the cache
                // directory; the catch below absorbs that.
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", out)
                val install = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK lets a non-activity context start the installer. The read grant
                    // lets the installer open the content URI.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                Handler(Looper.getMainLooper()).post { context.startActivity(install) }
            } catch (_: Exception) {
                // Stil falen; bij volgende start probeert het opnieuw.
            }
        }.start()
    }

    /**
     * Appended to the origin for both the /versie and /apk endpoints.
     */
    const val API_SUFFIX = "/api/dash/mobile"
}
