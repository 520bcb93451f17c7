/*
 * Exercises PushService and the UltiDashNative bridge under Robolectric. Both use the same app
 * preferences, so rules set through the bridge decide what the service posts. Posted notifications
 * are read back from the shadow NotificationManager.
 */
package com.sybenex.ultidash

import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {

    private val service = Robolectric.buildService(PushService::class.java).create().get()
    private val bridge = UltiDashNative(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val notifications get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(mapOf("title" to "Voordeur", "body" to "Beweging gezien", *data)))

    @Test
    fun registersTokenWithDashServer() = DashServer(9, "9").use { server ->
        val token = FirebaseMessaging.getInstance().token.result
        PushService.registerToken(service, token, server.baseUrl)
        // registerToken posts on its own thread, so poll waits up to 10 seconds for the server to
        // record the token and cookie.
        assertEquals(token to "authtoken=appdash_YOUR_TOKEN_HERE", server.tokens.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun rulesFromPageAreKept() {
        val defaults = JSONObject(bridge.getPushRules())
        // Categories keep PushRules.CATEGORIES order, so index 3 is the fourth category.
        assertEquals("Radio", defaults.getJSONArray("categories").getJSONObject(3).getString("name"))
        // With nothing saved, allowed equals the defaults and muted is empty.
        assertEquals(JSONArray(PushRules.defaultAllowed()).toString(), defaults.getJSONArray("allowed").toString())
        assertEquals("[]", defaults.getJSONArray("muted").toString())

        bridge.setPushRules("""{"allowed":["motion"],"muted":["cam1"]}""")
        val kept = JSONObject(bridge.getPushRules())
        assertEquals("""["motion"] ["cam1"]""", "${kept.getJSONArray("allowed")} ${kept.getJSONArray("muted")}")
    }

    @Test
    fun offCategoryAndMutedCameraAreDroppedOtherCameraNotifies() {
        bridge.setPushRules("""{"allowed":["motion"],"muted":["cam1"]}""")
        // radio is outside the allowed set and cam1 is muted, so neither push notifies.
        push("category" to "radio")
        push("category" to "motion", "camera" to "cam1")
        assertEquals(0, notifications.size)

        push("category" to "motion", "camera" to "cam2")
        val n = notifications.single()
        // android.title and android.text are the Notification extras holding the content title and
        // text.
        assertEquals("ultidash-motion", n.channelId)
        assertEquals("Voordeur", n.extras.getString("android.title"))
        assertEquals("Beweging gezien", n.extras.getString("android.text"))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }
}
