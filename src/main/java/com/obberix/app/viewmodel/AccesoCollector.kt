package com.obberix.app.viewmodel

import com.obberix.app.logica.EstadoAcceso
import kotlinx.coroutines.flow.FlowCollector

// Aplica al ViewModel cada estado de acceso emitido.
internal class AccesoCollector(
    private val model: MainViewModel,
) : FlowCollector<EstadoAcceso> {
    override suspend fun emit(value: EstadoAcceso) {
        when (value) {
            is EstadoAcceso.Activo -> {
                // Si venía de una suspensión, se refresca la sesión antes
                // de volver a cargar el servicio.
                model.accesoPorConfirmar = false
                // Clearing the flag before calling refrescar means a second Activo only refreshes
                // again after a new Suspendido.
                if (model.suspendido) {
                    model.suspendido = false
                    model.refrescar()
                }
                // Every Activo reloads the service, whether or not it came out of a suspension.
                model.cargarServicio()
            }
            is EstadoAcceso.PorConfirmar -> {
                model.accesoPorConfirmar = true
            }
            is EstadoAcceso.Suspendido -> {
                model.suspendido = true
                // The service is reloaded while suspendido is already true.
                model.cargarServicio()
            }
            is EstadoAcceso.Terminado -> {
                // Sólo un punto muestra el mensaje de salida configurado.
                if (model.esPunto) {
                    model.limpiarPantallaSesion(model.config.mensajeSalida)
                }
            }
        }
    }
}
