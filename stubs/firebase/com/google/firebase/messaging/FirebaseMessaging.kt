// Stand-in voor Firebase Cloud Messaging (stubs/firebase), zonder Google: één token per proces.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * Already complete with a random UUID made once per process, unlike FCM, whose token task
     * completes only after registering with Firebase.
     */
    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val INSTANCE = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
