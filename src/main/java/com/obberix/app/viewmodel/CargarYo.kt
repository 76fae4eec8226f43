package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the account data for the current token and applies it to the view model; any exception is
 * passed to manejarError instead of being thrown.
 */
class CargarYo(
    private val token: String,
    private val viewModel: MainViewModel,
) {
    suspend operator fun invoke() {
        // Any exception, including one from the steps below, goes to manejarError, and the
        // remaining steps are skipped.
        try {
            val r = withContext(Dispatchers.IO) { viewModel.cargarYoDatos(token) }
            // If the token changed while the request ran, the stale reply is dropped so it cannot
            // overwrite the newer session's data.
            if (token != viewModel.config.tokenPunto) return
            // Se anota el punto anterior (0 si no había) para saber, más
            // abajo, si recién pasa a tener punto.
            val puntoIdAnterior = viewModel.config.puntoId
            // These config writes happen only after the token check, so the config always reflects
            // the current session.
            viewModel.config.nombrePunto = r.puntoNombre
            viewModel.config.rolPunto = r.rol
            // A missing point becomes 0, the same "no point" value that puntoIdAnterior is
            // compared against below.
            viewModel.config.puntoId = r.puntoId ?: 0L
            // El vencimiento del servicio del punto, como epoch ms (0 si no
            // hay o no se puede leer). Guardado en la config y en la activa.
            viewModel.config.venceEnPunto = r.venceEn
                ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                ?: 0L
            // The expiry is stored in both places before programarVencimiento is called.
            viewModel.venceEn = viewModel.config.venceEnPunto
            viewModel.programarVencimiento()
            viewModel.nequi = r.nequi
            viewModel.datosNegocio = r.datos
            viewModel.numerosNotificacion = r.numerosNotificacion
            // Los negocios que ve el vendedor.
            viewModel.negociosVendedor = r.negocios
            // La hora de entrada (epoch ms), o null si no hay o no se puede
            // leer.
            viewModel.entroEn = r.entroEn
                ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            // El nombre del dispositivo, solo para el rol vendedor y si no
            // está en blanco.
            viewModel.nombreVendedor = r.nombreDispositivo?.takeIf { r.rol == "vendedor" && it.isNotBlank() }
            // Solo un vendedor con varios negocios baja sus fotos.
            if (r.rol == "vendedor" && r.negocios.size > 1) {
                // Each entry gives the business id plus a pair holding version and extra data,
                // passed on unchanged.
                for ((id, ver) in r.fotosNegocios) {
                    // There is one call per entry in fotosNegocios.
                    viewModel.cargarFotoNegocio(token, id, ver.first, ver.second)
                }
            }
            // Un vendedor con varios negocios debe nombrar el punto.
            if (r.rol == "vendedor")
                // Non-sellers leave nombrarPunto unchanged, and a seller with a single business
                // gets false.
                viewModel.config.nombrarPunto = r.negocios.size > 1
            // A successful load lifts any suspension flag set earlier.
            viewModel.suspendido = false
            // A null cuenta keeps the account already held instead of clearing it.
            if (r.cuenta != null) viewModel.cuenta = r.cuenta
            viewModel.leerRoles()
            // Solo un dueño carga los puntos.
            if (r.rol == "dueno") {
                // sinPuntos sets the empty list and clears the error directly, so the screen shows
                // no points without another request.
                if (r.sinPuntos) {
                    // La cuenta no tiene puntos: lista vacía, sin llamar al
                    // servidor.
                    viewModel.puntos = emptyList()
                    viewModel.puntosCargados = true
                    viewModel.errorPuntos = null
                } else if (puntoIdAnterior == 0L && r.puntoId != null) {
                    // Venía sin punto y ahora tiene uno: pide la lista.
                    viewModel.cargarPuntos()
                }
            }
            // Service and messages reload on every successful load, whatever the role.
            viewModel.cargarServicio()
            viewModel.cargarMensajes()
            // La foto de la cuenta, si la hay.
            r.cuenta?.let { viewModel.cargarFotoCuenta(token, it) }
            // La foto del punto solo se baja si el servidor dice que tiene
            // una, y solo si cambió la versión o no hay ninguna mostrada; la
            // anterior se conserva si la nueva no llega.
            when {
                // Version -1 marks "no photo", so a later reply with a photo always counts as
                // changed.
                r.puntoId == null || !r.tieneFoto -> {
                    viewModel.fotoPunto = null
                    viewModel.versionFotoPunto = -1
                }
                // A version mismatch, or no photo shown yet, triggers a download; a null result
                // keeps the previous photo and version.
                viewModel.versionFotoPunto != r.fotoVersion || viewModel.fotoPunto == null -> {
                    // The download is awaited here, so the photo step finishes before invoke
                    // returns.
                    val bytes = withContext(Dispatchers.IO) { viewModel.cargarFotoDatos(token, r) }
                    if (bytes != null) {
                        viewModel.fotoPunto = bytes
                        // The version is recorded only together with the bytes, so a failed
                        // download is tried again on the next load.
                        viewModel.versionFotoPunto = r.fotoVersion
                    }
                }
            }
        } catch (e: Exception) {
            // The second argument is always true here.
            viewModel.manejarError(e, true)
        }
    }
}
