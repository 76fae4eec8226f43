package com.obberix.app.viewmodel

// Manda al backend el aviso de otro banco; los textos vacíos pasan a null.
internal class AvisarOtroBanco(
    private val model: MainViewModel, private val banco: String?, private val cual: String,
    private val nombre: String, private val tel: String,
) {
    suspend fun ejecutar() {
        // Unlike AvisarInteresado, tel is sent as given, without filtering out non-digits.
        val cualLimpio = cual.trim().ifBlank { null }
        val nombreLimpio = nombre.trim().ifBlank { null }
        // banco must not be null here, or this throws a NullPointerException before the call.
        model.api.avisarOtroBanco(banco!!, cualLimpio, nombreLimpio, tel)
    }
}
