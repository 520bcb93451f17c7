/*
 * Receives FCM data messages, drops any whose category is not allowed or whose camera is muted,
 * and posts the rest as notifications that open MainActivity. The allowed and muted sets live in
 * one SharedPreferences file. saveRules writes them from the page bridge, and each message reads
 * them again, so a change applies from the next push. The companion also creates one channel per
 * PushRules category, which must exist before a notification is posted on it, and sends the FCM
 * token to the dash server on a background thread.
 */
package com.sybenex.ultidash

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Push via FCM: kanalen, token naar de dash-server, meldingen gefilterd op PushRules. */
class PushService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Both checks must pass, and a message that fails either one is dropped silently; the
        // camera value is null when the data has none.
        val category = message.data["category"].orEmpty()
        if (!PushRules.isAllowed(category, allowed(this)) ||
            !PushRules.isCameraAllowed(category, message.data["camera"], muted(this))
        ) return

        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // The channel id comes from the category, so motion posts on ultidash-motion. The notify
        // id is the millisecond clock cut to 32 bits, so each notification normally gets a fresh
        // id and does not replace an earlier one.
        val notification = Notification.Builder(this, PushRules.channelId(category))
            .setSmallIcon(R.drawable.ic_ultidash)
            .setContentTitle(message.data["title"])
            .setContentText(message.data["body"])
            .setContentIntent(open)
            .build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(System.currentTimeMillis().toInt(), notification)
    }

    companion object {
        private const val PREFS = "push_rules"
        private const val KEY_ALLOWED = "allowed"
        private const val KEY_MUTED = "muted"

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Defaults apply only while nothing has been saved; a saved empty set stays empty.
         */
        fun allowed(context: Context): Set<String> =
            prefs(context).getStringSet(KEY_ALLOWED, null) ?: PushRules.defaultAllowed()

        fun muted(context: Context): Set<String> = prefs(context).getStringSet(KEY_MUTED, null) ?: emptySet()

        fun saveRules(context: Context, allowed: Set<String>, muted: Set<String>) {
            // apply updates the in-memory values at once and writes to disk later, so allowed and
            // muted see the new sets immediately.
            prefs(context).edit().putStringSet(KEY_ALLOWED, allowed).putStringSet(KEY_MUTED, muted).apply()
        }

        /** Eén notificatie-kanaal per categorie, met de leesbare naam. */
        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose id already exists only updates its name, so repeated calls
            // don't duplicate channels.
            for ((id, name) in PushRules.CATEGORIES) {
                nm.createNotificationChannel(
                    NotificationChannel(PushRules.channelId(id), name, NotificationManager.IMPORTANCE_DEFAULT))
            }
        }

        /** Meldt het FCM-token bij de dash-server (achtergrond, stil bij fouten). */
        fun registerToken(context: Context, token: String, baseUrl: String = MainActivity.BASE_URL) {
            // Networking may not run on the main thread, so the request gets its own thread and
            // the caller receives no result.
            Thread {
                try {
                    val base = URL(baseUrl)
                    val url = URL("${base.protocol}://${base.authority}${AppUpdate.API_SUFFIX}/push-token")
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        connectTimeout = 8000; readTimeout = 8000
                        requestMethod = "POST"; doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Cookie", "${AppUpdate.COOKIE_NAME}=appdash_YOUR_TOKEN_HERE")
                    }
                    try {
                        conn.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
                        // The status code is read but not checked, so any HTTP answer counts as
                        // delivered.
                        conn.responseCode // verstuurt het verzoek
                    } finally { conn.disconnect() }
                } catch (_: Exception) {
                    // Stil falen; bij volgende start probeert het opnieuw.
                }
            }.start()
        }
    }
}
