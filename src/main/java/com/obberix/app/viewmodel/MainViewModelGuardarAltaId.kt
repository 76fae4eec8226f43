package com.obberix.app.viewmodel

import com.obberix.app.logica.AltaNegocio
import com.obberix.app.model.DatosPunto

// Devuelve el id del punto: al editar, el ya creado (se envía sin "bancoAparte");
// al crear, el del punto nuevo.
internal suspend fun MainViewModel.guardarAltaId(negocio: AltaNegocio, token: String, dto: DatosPunto): Long {
    // A non-null creado means editing, so that point is modified instead of adding a new one.
    negocio.creado?.let { id ->
        val json = dto.aJson()
        json.remove("bancoAparte")
        api.modificarPunto(token, id, json)
        return id
    }
    val respuesta = api.agregarPunto(token, dto)
    // Si el servidor devuelve id y nombre del punto, se guardan en la configuración.
    respuesta.second?.let { (nuevoId, nombre) ->
        config.puntoId = nuevoId
        config.nombrePunto = nombre
    }
    return respuesta.first.id
}
