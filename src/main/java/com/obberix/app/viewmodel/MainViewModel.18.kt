package com.obberix.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.AltaNegocio
import com.obberix.app.logica.AltaNegocioLogica
import com.obberix.app.logica.AsistenteBanco
import com.obberix.app.logica.AsistenteBancoLogica
import com.obberix.app.model.DireccionUbicacion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows one part of the MainViewModel class: the flows for the
// business signup, the bank assistant and the bank catalogue loading.
// Members used here and declared in other parts of the class:
//   val puntos: List<PuntoCuenta>
//   var guardandoPunto: Boolean
//   var catalogoBancos: CatalogoBancos?
//   var asistente: AsistenteBanco?
//   var alta: AltaNegocio?
//   fun setErroresBanco(map: Map<String, String>)
//   fun setErrorAlta(s: String?)
//   fun manejarError(e: Exception, z: Boolean = ..., mensaje: String)
//   fun vigilarPrueba()
//   guardarAltaEnPunto, consultarDireccion, cargarCatalogo
class MainViewModel(
    application: Application,
    // Configuración de la app; de aquí sale el token del punto.
    internal val config: Configuracion,
    // Pasos del asistente en los que se vigila la prueba.
    private val VIGILADOS: List<String>
) : AndroidViewModel(application) {

    // Vigilancia de la prueba en curso.
    private var vigilaPruebaJob: Job? = null

    // Cierra el alta, salvo mientras se está guardando.
    fun cerrarAlta() {
        if (guardandoPunto) return
        alta = null
        setErrorAlta(null)
    }

    // Alta: guarda el borrador si sus dos etapas lo permiten y hay token.
    fun guardarAlta() {
        val borrador = alta ?: return
        if (guardandoPunto) return
        // Both stages, C1 and C2, must allow saving; the draft data is only built after these
        // checks and the token check pass.
        if (!AltaNegocioLogica.estadoC1(borrador).puede) return
        if (!AltaNegocioLogica.estadoC2(borrador).puede) return
        val token = config.tokenPunto ?: return
        val datos = AltaNegocioLogica.datos(borrador)

        // guardandoPunto is set before launching so a second tap returns early; cerrarAlta also
        // refuses to close while it is true.
        guardandoPunto = true; setErrorAlta(null)
        viewModelScope.launch {
            guardarAltaEnPunto(borrador, this@MainViewModel, token, datos)
        }
    }

    // Deja el asistente de un negocio nuevo y vuelve al paso de contacto del alta.
    fun volverAlContacto() {
        val asis = asistente
        if (asis == null) return
        if (!asis.nuevo) return
        // The proof-watching job is cancelled before dropping the assistant so it does not keep
        // running for an assistant that no longer exists.
        vigilaPruebaJob?.cancel()
        asistente = null
        setErroresBanco(emptyMap())
        // Sin borrador, se arma uno con el punto y el nombre del asistente.
        alta = (alta ?: AltaNegocio(id = asis.puntoId,
            nombre = asis.nombrePunto)).copy(paso = "contacto", nuevo = false)
    }

    // Tocaron en el mapa: consulta al servidor la dirección de ese punto.
    fun direccionDeUbicacion(lat: Double, lon: Double, alTerminar: (DireccionUbicacion, String) -> Unit) {
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            consultarDireccion(alTerminar, this@MainViewModel, token, lat, lon)
        }
    }

    // Abre el asistente de bancos de un negocio. [reemplaza] es la ruta del
    // banco activo a cambiar; [banco], si está en el catálogo y no es Nequi,
    // lleva directo al paso del correo.
    fun abrirAsistenteBanco(id: Long, nombre: String? = null, adicional: Boolean = false, reemplaza: String? = null, banco: String? = null) {
        val negocio = puntos.find { it.id == id }
        val cuentas = negocio?.bancos?.activos ?: emptyList()
        // When reemplaza matches no active account, reemplazada is null, so reemplaza is stored as
        // null and tarjetasCuentas lists every active card joined with " y ".
        val reemplazada = if (reemplaza != null) cuentas.find { it.ruta == reemplaza } else null
        setErroresBanco(emptyMap())
        conCatalogo {
            // bancoDirecto needs all three conditions: a bank given, not "nequi", and found in the
            // freshly loaded catalogue. Nequi always starts at the "banco" step so the medium can
            // be chosen.
            val bancoDirecto = banco != null && banco != "nequi" && catalogoBancos?.banco(banco) != null
            asistente = AsistenteBanco(
                puntoId = id,
                nombrePunto = negocio?.nombre ?: nombre ?: "su negocio",
                paso = if (bancoDirecto) "correo" else "banco",
                cambia = !adicional && cuentas.isNotEmpty(),
                tarjetasCuentas = reemplazada?.nombreTarjeta ?: cuentas.joinToString(" y ") { it.nombreTarjeta },
                banco = if (bancoDirecto) banco else null,
                medio = if (bancoDirecto) "correo" else null,
                adicional = adicional && cuentas.isNotEmpty(),
                reemplaza = reemplazada?.ruta,
                bancoDirecto = bancoDirecto
            )
        }
    }

    // Agrega por Nequi un medio más a un banco activo del negocio. Si ya hay
    // una solicitud en curso que no fue rechazada, avisa y no sigue.
    fun agregarMedio(id: Long, ruta: String, medio: String, avisar: (String) -> Unit) {
        val negocio = puntos.find { it.id == id } ?: return
        val cuentas = negocio.bancos?.activos
        if (cuentas == null) return
        val cuenta = cuentas.find { it.ruta == ruta } ?: return
        val solicitud = negocio.bancos?.solicitud
        // A pending or approved request blocks adding a medium; only a missing or "rechazada"
        // request lets the flow continue.
        if (solicitud != null && solicitud.estado != "rechazada") {
            avisar("Primero termine o cancele lo que está configurando en este negocio.")
            return
        }
        setErroresBanco(emptyMap())
        conCatalogo {
            asistente = AsistenteBanco(
                puntoId = id,
                nombrePunto = negocio.nombre,
                paso = if (medio == "sms") "nombre" else "correo",
                tarjetasCuentas = cuenta.nombreTarjeta,
                banco = "nequi",
                medio = medio,
                tarjeta = cuenta.ruta,
                tieneNequi = true
            )
        }
    }

    // Retoma en el asistente la solicitud abierta del negocio; sin solicitud,
    // abre el asistente desde el inicio.
    fun continuarBanco(id: Long) {
        val negocio = puntos.find { it.id == id } ?: return
        val solicitud = negocio.bancos?.solicitud
        // Without an open request this behaves exactly like opening the assistant for the business
        // with default arguments.
        if (solicitud == null) { abrirAsistenteBanco(id); return }
        setErroresBanco(emptyMap())
        conCatalogo {
            asistente = AsistenteBanco(
                puntoId = id,
                nombrePunto = negocio.nombre,
                paso = AsistenteBancoLogica.pasoDe(solicitud),
                cambia = solicitud.cambia,
                banco = solicitud.banco,
                medio = solicitud.medio,
                // Una solicitud rechazada no se retoma.
                solicitud = solicitud.takeIf { it.estado != "rechazada" },
                tieneNequi = solicitud.tieneNequi,
                tarjeta = solicitud.tarjeta,
                reemplaza = solicitud.reemplaza,
                email = solicitud.correo ?: "",
                // Sin permiso registrado con Gmail, la espera cuenta desde ahora.
                corrigiendoPermisoDesde = if (solicitud.permisoEn == null && solicitud.proveedor == "gmail")
                    System.currentTimeMillis() else 0L
            )
            // Si el paso retomado es uno vigilado, arranca la vigilancia de la prueba.
            if (VIGILADOS.contains(asistente?.paso)) vigilarPrueba()
        }
    }

    // El asistente necesita el catálogo de bancos: lo baja del servidor si aún
    // no está y solo entonces sigue. Si algo falla, avisa del error.
    private fun conCatalogo(hacer: () -> Unit) {
        // When the catalogue is already loaded, hacer runs at once and synchronously; otherwise it
        // runs later on the main coroutine, only after the download succeeds, and never runs if
        // loading fails.
        if (catalogoBancos != null) { hacer(); return }
        viewModelScope.launch {
            try {
                // The catalogue is fetched off the main thread; the result is stored before hacer
                // runs, because the callers' blocks read catalogoBancos through
                // catalogoBancos?.banco.
                val catalogo = withContext(Dispatchers.IO) { cargarCatalogo(getApplication()) }
                catalogoBancos = catalogo
                hacer()
            } catch (e: Exception) {
                manejarError(e, mensaje = "No hay conexión con el servidor. Revise el internet.")
            }
        }
    }

    // Nequi pasa a escoger el medio; otro banco del catálogo va al correo.
    fun escogerBanco(id: String) {
        val asis = asistente ?: return
        // A bank id missing from the catalogue, or a catalogue not loaded yet, leaves the
        // assistant unchanged.
        if (catalogoBancos?.banco(id) == null) return
        setErroresBanco(emptyMap())
        asistente = if (id == "nequi")
            asis.copy(paso = "medio", banco = id, medio = null)
        else
            asis.copy(paso = "correo", banco = id, medio = "correo")
    }

    // SMS pasa al paso "tiene"; cualquier otro medio va al correo.
    fun escogerMedio(medio: String) {
        val asis = asistente ?: return
        setErroresBanco(emptyMap())
        asistente = if (medio == "sms")
            asis.copy(paso = "tiene", medio = medio)
        else
            asis.copy(paso = "correo", medio = "correo")
    }

    // Correo tecleado en el asistente, con tope de 200 caracteres.
    fun ponerCorreoAsis(texto: String) {
        val asis = asistente ?: return
        setErroresBanco(emptyMap())
        // take(200) truncates silently: a 250-character input keeps its first 200 characters.
        asistente = asis.copy(email = texto.take(200))
    }

}
