package com.obberix.app.service

import com.obberix.app.logica.RespuestaAcceso
import com.obberix.app.work.ComprobarAcceso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Tras la espera, consulta el acceso del punto y aplica la respuesta en el hilo principal. */
internal suspend fun programarComprobacion(service: PagoService, espera: Long) {
    delay(espera)
    val tokenPunto = service.config.tokenPunto
    // This espera shadows the parameter. With no point token, no query is made and the result is
    // NO_AUTORIZADO with a wait of 0.
    val (acceso, espera) = tokenPunto?.let { ComprobarAcceso.consultar(service.config, it) }
        ?: (RespuestaAcceso.NO_AUTORIZADO to 0L)
    // The token read above is passed along and may be null. aplicarRespuesta runs on the main
    // thread, and not at all once a newer check has cancelled this one.
    withContext(Dispatchers.Main) { service.aplicarRespuesta(tokenPunto, acceso, espera) }
}
