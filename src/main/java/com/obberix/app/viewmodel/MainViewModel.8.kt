package com.obberix.app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.Pago
import com.obberix.app.model.QrNegocio
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val conRed: Boolean

    private val config: Configuracion

    fun yaPague(alTerminar: (String) -> Unit) {
        val token = config.tokenPunto ?: return
        // enviandoPlan blocks a second notice while one is in flight; only the owner may send it.
        if (!config.esDueno || enviandoPlan) return
        enviandoPlan = true
        viewModelScope.launch {
            val mensaje = try {
                val resp = withContext(Dispatchers.IO) { ApiObberix.enviarAvisoPlan(token) }
                miPlan = resp
                cobro = resp.cobro
                "Listo: le avisamos a ObbeRix. Lo confirma en el día."
            } catch (e: ApiObberix.ErrorApi) {
                manejarError(e, true)
                // A 409 means the notice was already sent, so it gets its own message instead of
                // the generic failure.
                if (e.codigo == 409) "Ya nos había avisado: ObbeRix lo está revisando."
                else "No se pudo avisar. Intente de nuevo."
            } catch (e: Exception) {
                "No hay conexión con el servidor. Intente de nuevo."
            }
            // Reset on every path, success or failure, so the button is usable again before the
            // service reload.
            enviandoPlan = false
            cargarServicio()
            alTerminar(mensaje)
        }
    }

    fun cargarQr() {
        val token = config.tokenPunto ?: return
        if (!conRed) return
        viewModelScope.launch { cargarQrRed(token) }
    }

    fun qrNegocio(id: Long): QrNegocio? = qrNegocios?.firstOrNull { it.id == id }

    fun abrirQr(id: Long?) {
        val negocios = qrNegocios ?: return
        if (id == null) {
            // With no id, the viewer opens over every business that already has at least one QR;
            // nothing opens if none do.
            val ids = negocios.filter { it.qr.isNotEmpty() }.map { it.id }
            if (ids.isNotEmpty()) visorQr = VisorQr(ids)
            return
        }
        val negocio = qrNegocio(id) ?: return
        when {
            negocio.qr.isNotEmpty() -> visorQr = VisorQr(listOf(id))
            !config.esDueno -> {} // el cliente no sube QR
            // With exactly one account missing a QR, the upload starts directly; with several, the
            // picker opens through elegirQrDe.
            negocio.sinQr.size == 1 -> subirQr(id, negocio.sinQr[0].first)
            else -> elegirQrDe = id
        }
    }

    fun cerrarElegirQr() { elegirQrDe = null }

    fun verQr(indice: Int) {
        visorQr = visorQr?.copy(indice = indice)
    }

    fun pantallaCompletaQr(si: Boolean) {
        visorQr = visorQr?.copy(pantallaCompleta = si)
    }

    fun cerrarVisorQr() { visorQr = null }

    fun subirQr(puntoId: Long, ruta: String) {
        elegirQrDe = null
        val negocio = qrNegocio(puntoId)
        // The bank is looked up first among existing QRs, then among accounts without a QR, then
        // among the point's active banks; with no match, no upload opens.
        val banco = negocio?.qr?.firstOrNull { it.ruta == ruta }?.banco
            ?: negocio?.sinQr?.firstOrNull { it.first == ruta }?.second
            ?: puntos.firstOrNull { it.id == puntoId }
                ?.bancos?.activos?.firstOrNull { it.ruta == ruta }?.banco
        ?: return
        subidaQr = SubidaQr(puntoId, ruta, banco)
    }

    fun cerrarSubidaQr() {
        // An upload that is being saved cannot be closed.
        if (subidaQr?.guardando == true) return
        subidaQr = null
    }

    fun leerImagenQr(uri: Uri) {
        val sub = subidaQr ?: return
        subidaQr = sub.copy(estado = "leyendo", mensaje = null)
        viewModelScope.launch {
            val img = withContext(Dispatchers.Default) { leerImagenUri(getApplication(), uri) }
            // The user may have closed the upload while the image was being decoded; in that case
            // the result is dropped instead of reopening the dialog.
            val actual = subidaQr ?: return@launch
            subidaQr = when {
                img == null -> actual.copy(estado = "inicio", mensaje = TEXTOS_QR["imagen"])
                img.texto == null -> actual.copy(
                    estado = "inicio",
                    mensaje = TEXTOS_QR["sin_qr"],
                )
                else -> {
                    val datos = QrBreB.leer(img.texto)
                    // La validación falló pero el texto empieza como un QR EMV ("000201"):
                    // se reporta como QR no leído.
                    val esQrAjenoABreB = datos.error == "no_es_breb"
                    val fallóValidacion = esQrAjenoABreB ||
                        datos.error == "qr_invalido"
                    // An EMV-shaped text that fails Bre-B validation goes to reportarQrNoLeido
                    // instead of showing an error message; other texts fall through to the
                    // TEXTOS_QR message below.
                    if (fallóValidacion && img.texto.startsWith("000201")) {
                        reportarQrNoLeido(actual, img.texto)
                        return@launch
                    }
                    if (datos.error != null) actual.copy(
                        estado = "inicio",
                        mensaje = TEXTOS_QR[datos.error],
                    ) else actual.copy(
                        estado = "leido",
                        mensaje = null,
                        texto = img.texto,
                        llave = datos.llave,
                        titular = datos.titular,
                        miniatura = img.miniatura,
                    )
                }
            }
            // Only a direct upload (subirQrDirecto) saves on its own after a successful read; a
            // normal upload waits for the user to confirm.
            if (subidaQr?.estado == "leido" && subidaQr?.directo == true) guardarQr { avisoCobro = it }
        }
    }

    /** Abre la subida de la cuenta y apenas entra una imagen, la lee y la guarda:
     *  fotografiar el QR y confirmar en un solo paso. */
    fun subirQrDirecto(puntoId: Long, ruta: String, uri: Uri) {
        subirQr(puntoId, ruta)
        // If subirQr found no bank for the route, subidaQr stays null and the image is not read.
        subidaQr = subidaQr?.copy(directo = true) ?: return
        leerImagenQr(uri)
    }

    var avisoCobro by mutableStateOf<String?>(null)

    fun limpiarAvisoCobro() { avisoCobro = null }

    var cobrandoNegocio by mutableStateOf<Long?>(null)

    var pagoCobro by mutableStateOf<Pago?>(null)
        private set

    fun cerrarPagoCobro() { pagoCobro = null }
}
