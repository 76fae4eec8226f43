package com.obberix.app

import android.app.Application
import android.content.Context
import com.obberix.app.diagnostico.RegistroFallas

/**
 * Aplicación Punto de Recarga.
 *
 * Al arrancar se instala el [RegistroFallas], se leen las salidas que dejó
 * el sistema y se programa el envío de lo registrado.
 */
class ObbeRixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed before reading past exits or scheduling the send, so a failure during those
        // steps is recorded too.
        RegistroFallas.instalar(this)

        // Recoge las salidas que registró el sistema antes de este arranque.
        RegistroFallas.leerSalidasDelSistema(this)
        RegistroFallas.programarEnvio(this)

    }
}
