package com.obberix.app.viewmodel

import com.obberix.app.logica.DecisionAcceso
import com.obberix.app.logica.RespuestaAcceso
import com.obberix.app.service.PagoService
import com.obberix.app.work.ComprobarAcceso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Consulta al servidor el acceso del punto ([ComprobarAcceso]) y aplica la
 * respuesta; si el acceso es por horario lo decide [DecisionAcceso].
 */
suspend fun MainViewModel.revisarVencimiento(token: String) {
    val (acceso, venceEn) = withContext(Dispatchers.IO) {
        ComprobarAcceso.consultar(config, token)
    }
    // La sesión pudo cambiar mientras se consultaba: no aplicar a otra cuenta.
    if (token != config.tokenPunto) return
    when (acceso) {
        RespuestaAcceso.VIGENTE -> {
            // The expiry is saved to config before the UI state is updated.
            config.venceEnPunto = venceEn
            this.venceEn = venceEn
            // Acceso por horario: queda por confirmar y no se programa el
            // vencimiento. En otro caso se programa.
            if (DecisionAcceso.porHora(venceEn, System.currentTimeMillis())) {
                accesoPorConfirmar = true
            } else {
                accesoPorConfirmar = false
                programarVencimiento()
            }
        }
        // Passing true chooses the expired-access message, unlike the unauthorized case below.
        RespuestaAcceso.VENCIDO -> cerrarSesionLocal(PagoService.mensajeFin(true), true)
        RespuestaAcceso.NO_AUTORIZADO -> cerrarSesionLocal(PagoService.mensajeFin(false))
        // A suspension only sets the flag and leaves the local session open.
        RespuestaAcceso.SUSPENDIDO -> suspendido = true
        // With no answer, the session is kept and access is marked as pending confirmation instead
        // of being closed.
        RespuestaAcceso.SIN_RESPUESTA -> accesoPorConfirmar = true
    }
}
