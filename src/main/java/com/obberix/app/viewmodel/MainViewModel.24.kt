package com.obberix.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.model.Vendedor
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal lateinit var config: Configuracion

    fun darAcceso(
        nombre: String, telefono: String, duracion: String,
        puntosElegidos: List<Long>, autorizacionTercero: Boolean
    ) {
        // Re-entry guard: a second tap while a save is in flight is ignored, so only one key is
        // created per submission.
        if (guardandoVendedor) return
        val nombreLimpio = nombre.trim()
        val celular = telefono.filter { it.isDigit() }
        errorVendedor = when {
            nombreLimpio.isEmpty() -> "Escriba el nombre del vendedor."
            // After non-digits are dropped, "310 555 1234" becomes "3105551234", which matches: 10
            // digits starting with 3.
            !Regex("^3\\d{9}$").matches(celular) -> "Escriba el celular del vendedor: 10 números, empieza por 3."
            puntosElegidos.isEmpty() -> "Marque al menos un negocio."
            !autorizacionTercero -> "Confirme la autorización del vendedor antes de guardar sus datos."
            else -> null
        }
        if (errorVendedor != null) return
        // Without a point token nothing is sent and guardandoVendedor stays false, but no message
        // is shown.
        val tokenPunto = config.tokenPunto ?: return
        guardandoVendedor = true
        viewModelScope.launch {
            try {
                val (codigo, vendedor) = withContext(Dispatchers.IO) {
                    crearLlave(tokenPunto, nombreLimpio, celular, duracion, puntosElegidos, autorizacionTercero)
                }
                // When the server returns no seller, one is built from the local input with 0 and
                // null in the last two fields; either way the code and expiry from the new key
                // override whatever the seller carried.
                codigoVendedor = (vendedor ?: Vendedor(
                    codigo.codigo,
                    nombreLimpio,
                    celular,
                    codigo.accesoHasta,
                    0,
                    null
                )).copy(codigo = codigo.codigo, accesoHasta = codigo.accesoHasta)
                ventanaVendedor = false
                cargarVendedores()
            } catch (e: ApiObberix.ErrorApi) {
                errorVendedor = when (e.error) {
                    "telefono_invalido" -> "Escriba el celular del vendedor: 10 números, empieza por 3."
                    "falta_nombre" -> "Escriba el nombre del vendedor."
                    "no_existe", "negocios_invalidos" -> "Revise los negocios marcados y vuelva a intentar."
                    "sin_puntos" -> "Primero agregue un punto: los vendedores ven los pagos de sus puntos."
                    "falta_autorizacion_tercero" -> "Confirme la autorización del vendedor antes de guardar sus datos."
                    "demasiados_intentos" -> "Demasiados intentos. Espere unos minutos."
                    else -> "No se pudo crear la llave (${e.codigo}). Intente de nuevo."
                }
                // A 401 or a suspended service is also passed to manajarError with the flag set,
                // on top of the message shown in the seller window.
                if (e.codigo == 401 || e.error == "servicio_suspendido") manejarError(e, true)
            } catch (e: Exception) {
                errorVendedor = "No hay conexión con el servidor. No se creó la llave; intente de nuevo."
            }
            // Reached on success and on both failure paths, so the form can be submitted again.
            guardandoVendedor = false
        }
    }

    fun modificarVendedor(
        vendedor: Vendedor, nombre: String, telefono: String, duracion: String?,
        puntosElegidos: List<Long>?, alTerminar: (Boolean) -> Unit
    ) {
        val tokenPunto = config.tokenPunto ?: return
        val celular = telefono.filter { it.isDigit() }
        when {
            nombre.isBlank() -> { error = "Escriba el nombre del vendedor."; return }
            !Regex("^3\\d{9}$").matches(celular) ->
                { error = "Escriba el celular del vendedor: 10 números, empieza por 3."; return }
            // Null means the businesses are left unchanged; an empty list is rejected, since
            // removing all access goes through Quitar.
            puntosElegidos != null && puntosElegidos.isEmpty() ->
                { error = "Marque al menos un negocio. Para quitarle todo el acceso, use Quitar."; return }
        }
        error = null
        viewModelScope.launch {
            var ok = true
            try {
                withContext(Dispatchers.IO) {
                    guardarCambios(tokenPunto, vendedor, nombre, celular, duracion, puntosElegidos)
                }
                cargarVendedores()
            } catch (e: Exception) {
                ok = false
                manejarError(e, mensaje = "No se pudo guardar. Revise el internet.")
            }
            // Called after both success and failure; ok is false only when saving or reloading the
            // list threw.
            alTerminar(ok)
        }
    }

    /** Cierra el código del vendedor y refresca la lista desde el servidor */
    fun cerrarCodigoVendedor() {
        codigoVendedor = null
        cargarVendedores()
    }

    /** Pide al servidor una llave nueva para el vendedor y la muestra. */
    fun llaveNueva(vendedor: Vendedor) {
        val tokenPunto = config.tokenPunto ?: return
        viewModelScope.launch {
            try {
                val (codigo, vendedorActualizado) = withContext(Dispatchers.IO) {
                    pedirLlaveNueva(tokenPunto, vendedor)
                }
                // Falls back to the seller passed in when the server sends no updated one.
                val actualizado = vendedorActualizado ?: vendedor
                codigoVendedor = actualizado.copy(codigo = codigo.codigo, accesoHasta = codigo.accesoHasta)
                cargarVendedores()
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo dar la llave nueva. Revise el internet.")
            }
        }
    }

    fun olvideClave(documento: String, telefono: String, alTerminar: (Boolean) -> Unit) {
        val doc = documento.filter { it.isDigit() }
        val cel = telefono.filter { it.isDigit() }
        // Only the digit count is checked, so "12.345" passes with 5 digits.
        if (doc.length < 5) { error = "Escriba su cédula o NIT."; return }
        if (!Regex("^3\\d{9}$").matches(cel)) { error = "Escriba el celular: 10 números, empieza por 3."; return }
        error = null
        viewModelScope.launch {
            var ok = false
            try { withContext(Dispatchers.IO) { enviarRecuperacion(doc, cel) }; ok = true }
            catch (e: ApiObberix.ErrorApi) {
                // A 429 is treated as a repeat of a request already received, so it gets a waiting
                // message instead of a retry prompt; ok stays false.
                error = if (e.codigo == 429) "Ya recibimos su solicitud. Espere nuestra llamada."
                        else "No se pudo enviar. Intente de nuevo."
            }
            catch (e: Exception) { error = "No hay conexión con el servidor. Revise el internet." }
            alTerminar(ok)
        }
    }
}
