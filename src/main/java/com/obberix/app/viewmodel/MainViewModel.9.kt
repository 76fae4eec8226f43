package com.obberix.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.QrBreB
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val config = Configuracion(application)

    /** Avisa al servidor de un QR que no se pudo leer y deja la subida en el paso que toca. */
    private suspend fun reportarQrNoLeido(qr: SubidaQr, motivo: String?) {
        // Without a token nothing is sent and the upload stays as it is.
        val token = config.tokenPunto ?: return

        try {
            withContext(Dispatchers.IO) {
                api.guardarQr(token, qr.puntoId, qr.banco, qr.ruta, motivo, false)
            }
            cargarQr()
            subidaQr = null
        } catch (e: ApiObberix.ErrorApi) {
            if (e.codigo == 401) manejarError(e)
            // A body with "caso" means the server recorded the report, so the step becomes
            // "reportado". A blank "cuando" is treated as no notice.
            subidaQr = if (e.cuerpo.has("caso")) {
                qr.copy(
                    paso = "reportado", error = null,
                    avisado = e.cuerpo.optJSONObject("horario")
                        ?.optString("cuando")?.takeIf { it.isNotBlank() }
                )
            } else {
                qr.copy(
                    paso = "inicio",
                    error = TEXTOS_QR[e.error]
                        ?: "No se pudo revisar el QR. Intente de nuevo."
                )
            }
        } catch (e: Exception) {
            subidaQr = qr.copy(
                paso = "inicio",
                error = "No hay conexión con el servidor. Intente de nuevo."
            )
        }
    }

    /**
     * Guarda en el servidor el QR en subida.
     * `alTerminar` recibe el mensaje resultante.
     */
    fun guardarQr(confirmar: Boolean = false, alTerminar: (String) -> Unit = {}) {
        val qr = subidaQr ?: return
        val texto = qr.contenido ?: return
        val token = config.tokenPunto ?: return
        // Ignore taps while a save is in flight, so the same QR is not sent twice.
        if (qr.guardando) return

        // Clear any earlier duplicate notice before each attempt, including a confirmed retry.
        subidaQr = qr.copy(guardando = true, repetida = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.guardarQr(token, qr.puntoId, qr.banco, qr.ruta, texto, confirmar)
                }
                subidaQr = null
                cargarQr()
                alTerminar("QR guardado")
            } catch (e: ApiObberix.ErrorApi) {
                // Reread the current state because it may have changed while the request ran, for
                // example through noGuardarRepetida; fall back to the captured copy if it is now
                // null.
                val actual = subidaQr ?: qr
                // A duplicate key keeps the step and shows the bank name, so the user can cancel
                // or call again with confirmar = true.
                subidaQr = if (e.error == "llave_repetida") {
                    actual.copy(
                        guardando = false,
                        repetida = QrBreB.nombreBanco(
                            e.cuerpo.optString("banco"), e.cuerpo.optString("nombre")
                        )
                    )
                } else if (TEXTOS_QR[e.error] != null) {
                    // Known error codes send the upload back to the start step with their message.
                    actual.copy(
                        paso = "inicio",
                        error = TEXTOS_QR[e.error],
                        guardando = false
                    )
                } else {
                    // Unknown errors keep the current step and report only through the callback.
                    actual.copy(guardando = false).also {
                        alTerminar("No se pudo guardar el QR.")
                    }
                }
                // 401 handling runs after the upload state is updated.
                if (e.codigo == 401) manejarError(e)
            } catch (e: Exception) {
                val actual = subidaQr ?: qr
                subidaQr = actual.copy(guardando = false)
                alTerminar("No hay conexión con el servidor. El QR no se guardó.")
            }
        }
    }

    /** Descarta el aviso de QR repetido. */
    fun noGuardarRepetida() {
        subidaQr = subidaQr?.copy(repetida = null)
    }

    /** alTerminar recibe el mensaje resultante. */
    fun quitarQr(alTerminar: (String) -> Unit) {
        val qr = subidaQr ?: return
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            val texto = try {
                withContext(Dispatchers.IO) {
                    api.quitarQr(token, qr.puntoId)
                }
                subidaQr = null
                cargarQr()
                "QR quitado"
            } catch (e: Exception) {
                // Every failure, including API errors, goes to manejarError, and the upload is
                // kept.
                manejarError(e, true)
                "No se pudo quitar el QR."
            }
            alTerminar(texto)
        }
    }

}
