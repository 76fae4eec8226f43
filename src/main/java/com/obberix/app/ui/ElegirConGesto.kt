package com.obberix.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Elige en la X del primer toque y sigue eligiendo mientras el dedo se desplace;
 * termina al soltar.
 */
internal suspend fun AwaitPointerEventScope.elegirConGesto(elegir: (Float) -> Unit) {
    val primero = awaitFirstDown(requireUnconsumed = false)
    elegir(primero.position.x)        // toque quieto: elige donde estoy
    while (true) {                    // mientras se desplace: gesto único = barrido
        val evento = awaitPointerEvent()
        // Only the first change is read; when it lifts or there is none, the loop ends without
        // choosing again.
        val ptr = evento.changes.firstOrNull()?.takeIf { it.pressed } ?: break
        elegir(ptr.position.x)
    }
}
