package com.obberix.app.service

import com.obberix.app.logica.EstadoAcceso
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * El estado de acceso de la sesión del punto, compartido por el servicio, los
 * trabajos y la pantalla. Lo cambia [PagoService] con cada respuesta de acceso.
 */
object EstadoSesion {

    private val _acceso = MutableStateFlow<EstadoAcceso>(EstadoAcceso.Activo)

    val acceso: StateFlow<EstadoAcceso> = _acceso.asStateFlow()

    internal fun poner(estado: EstadoAcceso) {
        _acceso.value = estado
    }

    /** Una sesión nueva empieza activa: nada de la anterior sobrevive. */
    fun reiniciar() {
        _acceso.value = EstadoAcceso.Activo
    }
}
