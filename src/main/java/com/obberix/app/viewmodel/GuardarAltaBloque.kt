package com.obberix.app.viewmodel

import com.obberix.app.logica.AltaNegocio
import com.obberix.app.logica.AsistenteBanco
import com.obberix.app.logica.FormularioPunto
import com.obberix.app.model.DatosPunto
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * El trabajo de guardar el alta entera: el alta en el servidor y, en el mismo
 * gesto, recordar la foto que se tomó.
 */
suspend fun MainViewModel.guardarAltaBloque(negocio: AltaNegocio, token: String, datos: DatosPunto) {
    try {
        // The server call runs on the IO dispatcher; the UI state below is only touched after it
        // returns.
        val puntoId = withContext(Dispatchers.IO) { guardarAltaId(negocio, token, datos) }
        // Roles and the panel are reloaded only for a new alta whose saved point is the one the
        // app is working on.
        if (negocio.creado == null && config.puntoId == puntoId) {
            leerRoles()
            refrescar()
        }
        // Si se tomó foto, se sube para el punto guardado.
        negocio.foto?.let { cambiarFotoNegocio(puntoId, it) {} }
        // Keeping creado means a retry does not create the point a second time.
        alta = alta?.copy(creado = puntoId)
        conCatalogo { asistente = AsistenteBanco(puntoId, datos.nombre, nuevo = true) }
        cargarPuntos()
        cargarYo()
    } catch (e: ApiObberix.ErrorApi) {
        val mensaje = FormularioPunto.deServidor(e.error, e.codigo, e.cuerpo.optJSONObject("campos"))
        errorAlta = mensaje["general"] ?: "Revise los datos del negocio: " + mensaje.values.joinToString(" ")
        // Only a 401 goes on to the general error handling; other codes stay as form messages.
        if (e.codigo == 401) manejarError(e)
    } catch (e: Exception) {
        errorAlta = "No hay conexión con el servidor. No se guardó; intente de nuevo."
    }
    // Runs after success and after either failure, so the save button is always released.
    guardandoPunto = false
}
