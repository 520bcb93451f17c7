// Stand-in voor de FCM-service (stubs/firebase): een gewone Service die de app overschrijft.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Nothing delivers messages here, unlike FCM's service, which receives them from Firebase;
     * tests call this directly.
     */
    open fun onMessageReceived(message: RemoteMessage) {}
}
