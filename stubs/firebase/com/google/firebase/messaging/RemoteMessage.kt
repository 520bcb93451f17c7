// Stand-in voor een FCM-bericht (stubs/firebase): alleen de data-map.
package com.google.firebase.messaging

/**
 * Built straight from a data map, whereas FCM's RemoteMessage is built from a Bundle or
 * RemoteMessage.Builder.
 */
class RemoteMessage(val data: Map<String, String>)
