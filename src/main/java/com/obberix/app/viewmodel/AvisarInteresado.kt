package com.obberix.app.viewmodel

// Manda el aviso de otro banco: textos vacíos pasan a null y del teléfono
// sólo se conservan los dígitos.
internal class AvisarInteresado(
    private val model: MainViewModel, private val banco: String, private val cual: String?,
    private val nombre: String, private val telefono: String,
) {
    suspend fun ejecutar() {
        // A null cual stays null, and a blank one becomes null too.
        val cualLimpio = cual?.trim()?.ifBlank { null }
        val nombreLimpio = nombre.trim().ifBlank { null }
        // Only digits are kept; the phone is never turned into null, even when nothing remains.
        val telefonoLimpio = telefono.filter { it.isDigit() }
        model.api.avisarOtroBanco(banco, cualLimpio, nombreLimpio, telefonoLimpio)
    }
}
