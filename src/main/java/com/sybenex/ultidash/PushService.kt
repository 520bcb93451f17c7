package com.sybenex.ultidash

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Push via FCM: kanalen en het token naar de dash-server. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = registerToken(applicationContext, token)

    companion object {
        /** Eén notificatie-kanaal per categorie, met de leesbare naam. */
        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for ((id, name) in PushRules.CATEGORIES) {
                nm.createNotificationChannel(
                    NotificationChannel(PushRules.channelId(id), name, NotificationManager.IMPORTANCE_DEFAULT))
            }
        }

        /** Meldt het FCM-token bij de dash-server (achtergrond, stil bij fouten). */
        fun registerToken(context: Context, token: String, baseUrl: String = MainActivity.BASE_URL) {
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
                    conn.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
                    conn.responseCode
                    conn.disconnect()
                } catch (_: Exception) {
                    // Stil falen; bij volgende start probeert het opnieuw.
                }
            }.start()
        }
    }
}
