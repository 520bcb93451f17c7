package com.sybenex.ultidash

import android.app.Activity

/** JavaScript-brug voor de dash-pagina (window.UltiDashNative). */
class UltiDashNative(private val activity: Activity)
