/*
 * Decides whether a push of a given category and camera may be shown, and which notification
 * channel it uses. Callers combine isAllowed, the per-category switch, with isCameraAllowed, a
 * per-camera mute that applies to motion only. channelId routes the push. All three work from the
 * ids in CATEGORIES.
 */
package com.sybenex.ultidash

/**
 * Fijn-instelbare meldingsregels — pure logica (geen Android-afhankelijkheid,
 * dus unit-testbaar). Twee knoppen:
 *   1. welke meldings-categorieën aan staan,
 *   2. welke camera's gemuteerd zijn.
 *
 * De camera-mute filtert alleen `motion`-meldingen.
 */
object PushRules {

    /** Categorie-id → leesbare naam. */
    val CATEGORIES: List<Pair<String, String>> = listOf(
        "motion" to "Beweging (camera's)",
        "contact" to "Deuren & contacten",
        "control" to "Schakelaars aan/uit",
        "radio" to "Radio",
        "systeem" to "Systeem & energie",
    )

    /** Standaard: alle categorieën aan. */
    fun defaultAllowed(): Set<String> = CATEGORIES.map { it.first }.toSet()

    /**
     * Het kanaal-id voor een push van deze categorie. Elke categorie krijgt een
     * EIGEN kanaal (ultidash-<cat>). Onbekende of lege categorie valt terug op
     * het systeem-kanaal.
     */
    fun channelId(category: String): String {
        // Matching is exact and case-sensitive. For example "contact" gives "ultidash-contact",
        // while "" or "Motion" gives "ultidash-systeem".
        val cat = if (CATEGORIES.any { it.first == category }) category else "systeem"
        return "ultidash-$cat"
    }

    /** Camera-mute (alleen motion-meldingen worden per camera gefilterd). */
    fun isCameraAllowed(category: String, cameraId: String?, muted: Set<String>): Boolean {
        // Non-motion categories pass whatever the camera id or mute set.
        if (category != "motion") return true
        // A motion push without a camera id can't be muted. With "cam3" in muted, cam3 is blocked
        // and every other camera passes.
        return cameraId.isNullOrBlank() || cameraId !in muted
    }

    /**
     * Filtert op categorie: push alleen als de categorie aan staat.
     * Lege categorie → weigeren.
     */
    fun isAllowed(category: String, allowed: Set<String>): Boolean {
        // Blank includes whitespace-only input, which is rejected even if allowed contained such a
        // value.
        if (category.isBlank()) return false
        // An unknown category passes only if the set holds it; defaultAllowed contains just the
        // CATEGORIES ids.
        return category in allowed
    }
}
