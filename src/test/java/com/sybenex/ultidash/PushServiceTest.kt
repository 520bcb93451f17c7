package com.sybenex.ultidash

import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushServiceTest {

    private val service = Robolectric.buildService(PushService::class.java).create().get()

    @Test
    fun registersTokenWithDashServer() = DashServer(9, "9").use { server ->
        val token = FirebaseMessaging.getInstance().token.result
        PushService.registerToken(service, token, server.baseUrl)
        assertEquals(token to "authtoken=appdash_YOUR_TOKEN_HERE", server.tokens.poll(10, TimeUnit.SECONDS))
    }
}
