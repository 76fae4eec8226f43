package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

// Activa el código limpio en el backend como punto, con la información
// del dispositivo. Los errores llegan al llamador.
internal class ActivarPunto(
    private val model: MainViewModel,
    private val limpio: String,
) {
    /**
     * The fixed text "punto" is passed as the last argument to activar.
     */
    suspend fun ejecutar(): ApiObberix.Activacion =
        model.api.activar(limpio, model.infoDispositivo(), "punto")
}
