/*
 * Exposes the push rules and a manual update check to the dash page. The page reads the rules as
 * JSON with getPushRules and writes them back in the same shape with setPushRules, both through
 * PushService's stored sets.
 */
package com.sybenex.ultidash

import android.app.Activity
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject

/** JavaScript-brug voor de dash-pagina (window.UltiDashNative). */
class UltiDashNative(private val activity: Activity) {

    /** {"categories":[{"id","name"}], "allowed":[..], "muted":[..]} */
    @JavascriptInterface
    fun getPushRules(): String = JSONObject()
        .put("categories", JSONArray(PushRules.CATEGORIES.map { JSONObject().put("id", it.first).put("name", it.second) }))
        .put("allowed", JSONArray(PushService.allowed(activity)))
        .put("muted", JSONArray(PushService.muted(activity)))
        .toString()

    /** Neemt {"allowed":[..], "muted":[..]} over en bewaart beide. */
    @JavascriptInterface
    fun setPushRules(json: String) {
        // Both arrays are read before anything is saved, so a missing key throws JSONException and
        // leaves the stored rules unchanged; duplicates collapse in toSet.
        val rules = JSONObject(json)
        fun set(key: String) = rules.getJSONArray(key).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        PushService.saveRules(activity, set("allowed"), set("muted"))
    }

    /** Handmatige update-check vanaf de dash-pagina. */
    @JavascriptInterface
    fun checkUpdate() = AppUpdate.check(activity, MainActivity.BASE_URL, manual = true)
}
