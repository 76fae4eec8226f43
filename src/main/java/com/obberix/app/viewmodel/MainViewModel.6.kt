package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.DecisionAcceso
import com.obberix.app.logica.EstadoAcceso
import com.obberix.app.logica.FormularioClave
import com.obberix.app.logica.Rango
import com.obberix.app.network.ApiObberix
import com.obberix.app.service.EstadoSesion
import com.obberix.app.service.PagoService
import com.obberix.app.work.ComprobarAcceso
import com.obberix.app.work.VigilanteServicio
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

    /** Activación obtenida al recuperar la clave; entrarRecuperado() abre la sesión con ella. */
    internal var recuperada: ApiObberix.Activacion? = null

    private var vencimientoJob: Job? = null

    internal val config = Configuracion(application)

    internal var versionFotoPunto = -1
    internal var versionFotoCuenta = -1

    private val fotosNegocios: SnapshotStateMap<Long, ByteArray> = mutableStateMapOf()
    private val versionesFotos: MutableMap<Long, Int> = mutableMapOf()

    /* -------------------------- Recuperar contraseña -------------------------- */

    fun recuperarClave(
        documento: String,
        codigo: String,
        nueva: String,
        repetida: String,
        abrirAhora: Boolean,
        alTerminar: (Boolean) -> Unit
    ) {
        // Punctuation and spaces are dropped first, so "1.234.567" counts as seven digits for the
        // 5..15 check.
        val doc = documento.filter(Char::isDigit)
        if (doc.length !in 5..15 || codigo.isBlank()) {
            error = "Escriba su cédula o NIT y el código."
            return
        }
        if (nueva != repetida) {
            error = "Las dos contraseñas nuevas no coinciden."
            return
        }
        // Set before launching so the form shows the saving state from the first frame.
        guardandoClave = true
        error = null
        viewModelScope.launch { recuperarClaveCuerpo(abrirAhora, doc, codigo, nueva, alTerminar) }
    }

    /** Abre la sesión con la activación recuperada; la borra antes de abrir. */
    fun entrarRecuperado(): Boolean {
        val activacion = recuperada ?: return false
        // Cleared before opening the session so the same recovered activation can never open a
        // second one.
        recuperada = null
        // A missing puntoId is stored as 0, which leerRoles reads as an owner without a main
        // point.
        guardarNegocio(activacion.token, "dueno", activacion.puntoId ?: 0L, activacion.puntoNombre, credencial = activacion.credencialDiagnostico)
        sesionAbierta(activacion.cuenta, activacion.sinPuntos)
        return true
    }

    fun escribirClave(campo: FormularioClave.Campo, valor: String) {
        // Input is capped at 64 characters, the same upper limit the server reports for
        // clave_invalida.
        val recortado = valor.take(64)
        when (campo) {
            FormularioClave.Campo.ACTUAL -> claveActual = recortado
            FormularioClave.Campo.NUEVA -> claveNueva = recortado
            FormularioClave.Campo.REPETIDA -> claveRepetida = recortado
            FormularioClave.Campo.GENERAL -> Unit
        }
        // Editing a field drops that field's error and the general one, but keeps errors on the
        // other fields.
        erroresClave = erroresClave - campo - FormularioClave.Campo.GENERAL
        claveCambiada = null
    }

    fun limpiarFormularioClave() {
        claveActual = ""
        claveNueva = ""
        claveRepetida = ""
        erroresClave = emptyMap()
        claveCambiada = null
    }

    /** Cambia la contraseña de la app con el token del punto. */
    fun cambiarClave() {
        val token = config.tokenPunto ?: return
        // Prevents a second request while one is in flight; the flag is cleared only when the
        // launched coroutine finishes.
        if (guardandoClave) return
        val errores = FormularioClave.revisar(claveActual, claveNueva, claveRepetida)
        if (errores.isNotEmpty()) {
            erroresClave = errores
            return
        }

        guardandoClave = true
        erroresClave = emptyMap()
        claveCambiada = null
        val actual = claveActual
        val nueva = claveNueva

        viewModelScope.launch {
            try {
                // The three fields are cleared only after the server accepts; on failure the typed
                // values stay so the user can correct and retry.
                val cerradas = withContext(Dispatchers.IO) { cambiarClaveRemota(token, actual, nueva) }
                claveActual = ""
                claveNueva = ""
                claveRepetida = ""
                claveCambiada = cerradas
            } catch (e: ApiObberix.ErrorApi) {
                // A 401 normally means the session token is no longer valid and goes to the
                // general handler, but a 401 for a wrong current password belongs to the form and
                // is shown on its field instead.
                if (e.codigo == 401 && e.error != "clave_actual_incorrecta") manejarError(e)
                else erroresClave = mapOf(FormularioClave.deServidor(e.error, e.codigo))
            } catch (e: Exception) {
                erroresClave = mapOf(FormularioClave.Campo.GENERAL to "No hay conexión con el servidor. No se cambió nada; intente de nuevo.")
            }
            // Reset after every outcome, including network failure; otherwise cambiarClave returns
            // early on the guard forever.
            guardandoClave = false
        }
    }

    internal fun textoErrorClave(api: ApiObberix.ErrorApi): String = when (api.error) {
        "demasiados_intentos" -> "Demasiados intentos. Espere unos minutos."
        "cuenta_bloqueada" -> "Demasiados intentos fallidos. Espere 15 minutos."
        "clave_repetida" -> "Ya usó esa contraseña. Elija una diferente de las cinco más recientes."
        "codigo_invalido" -> "El código no es válido, ya se usó o venció. Pida uno nuevo con ¿Olvidó su contraseña?"
        "clave_invalida" -> "La contraseña debe tener entre 6 y 64 caracteres."
        "clave_debil" -> "Esa contraseña es muy fácil de adivinar. Use otra (no 123456 ni su cédula)."
        "clave_panel" -> "Esa es la contraseña del panel. Elija otra para la app."
        "clave_actual_incorrecta" -> "La contraseña actual no es correcta."
        else -> "El servidor respondió con un error (${api.codigo})."
    }

    fun cerrarSesion() {
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { cerrarSesionRemota(token) }
            } catch (e: Exception) {
                // Aunque falle el cierre en el servidor, la sesión se cierra igual en el equipo.
            }
            // Runs after the remote attempt whether it succeeded or threw.
            cerrarSesionLocal(mensaje = null)
        }
    }

    internal fun cerrarSesionLocal(mensaje: String?, conservarLlave: Boolean = false) {
        // Stored credentials are dropped before the services are stopped, so nothing restarted by
        // those services can find a token.
        config.olvidarPunto(mensaje, conservarLlave)
        PagoService.detener(getApplication())
        ComprobarAcceso.cancelar(getApplication())
        // El vigilante se para junto con los demás trabajos de la sesión.
        VigilanteServicio.cancelar(getApplication())
        limpiarPantallaSesion(mensaje)
    }

    /** Vacía todo el estado de pantalla de la sesión para que la siguiente no arranque con
     *  datos de la anterior. */
    internal fun limpiarPantallaSesion(mensaje: String?) {
        // A pending expiry job from the old session would otherwise close the next one.
        vencimientoJob?.cancel()
        accesoPorConfirmar = false
        // Sólo importa si hay una llave guardada para volver a entrar.
        puedeVolverAEntrar = config.llaveVendedor != null
        mensajeSalida = mensaje
        venceEn = 0L
        nequi = null
        datosNegocio = emptyMap()
        vendedores = emptyList()
        puntos = emptyList()
        negociosVendedor = emptyList()
        nombreVendedor = null
        puntosCargados = false
        errorPuntos = null
        ventanaPunto = null
        erroresPunto = emptyMap()
        ventanaVendedor = false
        errorVendedor = null
        codigoVendedor = null
        pagoAbierto = null
        filtroPunto = null
        mesInicio = null
        cobro = null
        qrNegocios = null
        visorQr = null
        subidaQr = null
        elegirQrDe = null
        pagosHoy = emptyList()
        pagosDia = emptyList()
        diasMes = emptyList()
        fotoPunto = null
        // -1 marks that no photo version has been loaded, so the next load is never skipped as
        // already current.
        versionFotoPunto = -1
        cuenta = null
        fotoCuenta = null
        versionFotoCuenta = -1
        pagosRango = emptyList()
        rangoConsultado = false
        errorRango = null
        // The date is taken in ZONA, not the device zone, so "today" matches the server's day.
        rango = Rango.hoy(hoy())
        pestana = Pestana.HOY
        busqueda = ""
        restablecerPg()
        pagosMm = null
        prevMm = null
        reporteMm = null
        diaSelMm = null
        perfil = null
        miPlan = null
        errorPlan = null
        fotosNegocios.clear()
        versionesFotos.clear()
        exportacion = null
        borrarReportes()
        limpiarFormularioClave()
        // Roles are re-read last so the screen state matches the now-cleared configuration.
        leerRoles()
    }

    /** Borra el aviso de salida guardado y el de pantalla. */
    fun limpiarMensajeSalida() {
        config.mensajeSalida = null
        mensajeSalida = null
    }

    /* ------------------------- Vigilancia de acceso (punto) ------------------------- */

    /**
     * Si el acceso sigue activo y no venció por hora, sólo vuelve a programar el vencimiento;
     * si no, lo revisa con el token del punto.
     */
    fun revisarVencimiento() {
        if (!config.esPunto) return
        // Only when the stored expiry time has not passed and the shared state says active is the
        // server call skipped; either condition failing triggers a remote check.
        if (!DecisionAcceso.porHora(config.venceEnPunto, System.currentTimeMillis()) &&
            EstadoSesion.acceso.value == EstadoAcceso.Activo
        ) {
            programarVencimiento()
            return
        }
        val token = config.tokenPunto ?: return
        viewModelScope.launch { revisarVencimientoCuerpo(token) }
    }

    /** Vuelve a entrar con la llave guardada, si la hay. */
    fun volverAEntrar(alTerminar: (Boolean) -> Unit) {
        val codigo = config.llaveVendedor ?: return
        activar(codigo, alTerminar)
    }

    /** Programa el cierre de la sesión al vencer el acceso del punto; cancela el anterior. */
    internal fun programarVencimiento() {
        // Cancelled first so only one expiry job exists, even when the function returns without
        // scheduling.
        vencimientoJob?.cancel()
        val venceEn = config.venceEnPunto
        // A non-positive expiry means none is known; no job is scheduled.
        if (!config.esPunto || venceEn <= 0L) return
        vencimientoJob = viewModelScope.launch { programarVencimientoCuerpo(venceEn) }
    }

    internal fun leerRoles() {
        activada = config.activada
        esPunto = config.esPunto
        esDueno = config.esDueno
        esReceptor = config.esReceptor
        nombrePunto = config.nombrePunto
        // An owner with puntoId 0 has no main point.
        sinPrincipal = config.esDueno && config.puntoId == 0L
        // Non-owners cannot stay on owner-only tabs, so they are sent back to HOY.
        if (!esDueno) pestana = Pestana.HOY
    }

    /* ------------------------- Información del negocio ------------------------- */

    fun cargarYo() {
        val token = config.tokenPunto ?: return
        viewModelScope.launch { cargarYoCuerpo(token) }
    }

}
