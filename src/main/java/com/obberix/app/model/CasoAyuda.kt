/*
 * Plain holder for a help case: phone, dentro flag, text and time.
 */
package com.obberix.app.model

data class CasoAyuda(
    val telefono: String?,
    val dentro: Boolean,
    val texto: String?,
    val cuando: String?
)
