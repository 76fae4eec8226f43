package com.obberix.app.viewmodel

import com.obberix.app.logica.AsistenteBanco
import com.obberix.app.model.CasoAyuda

/** Abre un caso de ayuda en el servidor para el punto y banco del asistente,
 *  con el motivo, el paso y el nombre indicados. */
fun MainViewModel.pedirCaso(
        token: String,
        banco: AsistenteBanco,
        motivo: String,
        paso: String?,
        nombre: String?,
    ): CasoAyuda {
        // Point and bank come from the assistant, so callers pass only motivo, paso and nombre;
        // argument order follows the API call.
        return api.pedirAyuda(token, banco.puntoId, motivo, banco.banco, paso, nombre)
    }
