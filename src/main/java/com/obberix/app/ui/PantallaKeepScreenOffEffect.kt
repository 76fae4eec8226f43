package com.obberix.app.ui

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

/** Apaga el "mantener encendida" al salir de la pantalla */
class PantallaKeepScreenOffEffect(private val vista: View) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, so the screen stops being held on.
     */
    override fun dispose() {
        vista.keepScreenOn = false
    }
}
