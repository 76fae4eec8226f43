/*
 * Holds one immutable snapshot of a bank assistant for a single point, identified by puntoId and
 * nombrePunto. Every other field has a default, so a fresh state needs only those two, and later
 * states can be made with copy. The step lives in paso as a plain string that starts at BANCO, and
 * the other step names are kept as constants in the companion.
 */
package com.obberix.app.logica

import com.obberix.app.model.CasoAyuda
import com.obberix.app.model.PruebaBanco
import com.obberix.app.model.RevisionNombre
import com.obberix.app.model.SolicitudBanco

data class AsistenteBanco(
    val puntoId: Long,
    val nombrePunto: String,
    val paso: String = BANCO,
    val cambia: Boolean = false,
    val actual: String = "",
    val banco: String? = null,
    val medio: String? = null,
    val solicitud: SolicitudBanco? = null,
    val activo: String? = null,
    val agregar: Boolean = false,
    val reemplaza: String? = null,
    val tarjeta: String? = null,
    val tiene: Boolean? = null,
    val revision: RevisionNombre? = null,
    val pasoAntes: String? = null,
    val caso: CasoAyuda? = null,
    val pruebaVista: PruebaBanco? = null,
    val nuevo: Boolean = false,
    val motivoCaso: String? = null,
    val correo: String = "",
    val gmailAbierto: Boolean = false,
    val permisoDesde: Long = 0,
    val desdeNegocio: Boolean = false,
) {
    /**
     * True only for the exact lowercase value "nequi"; a null bank or any other casing gives
     * false.
     */
    val esNequi get() = banco == "nequi"
    /**
     * Uses correo unless it is blank, then the request's address, or an empty string when there is
     * no request; any type other than gmail or icloud becomes null.
     */
    val proveedor get() = CorreoLogica.tipo(correo.ifBlank { solicitud?.correo.orEmpty() })
        .takeIf { it == "gmail" || it == "icloud" }

    companion object {
        const val BANCO = "banco"; const val COMO = "como"; const val MEDIO = "medio"
        const val ACOMPANAMIENTO = "acompanamiento"
        const val GMAIL_MODO = "gmailModo"; const val GMAIL_FILTRO = "gmailFiltro"
        const val GMAIL_PERMISO = "gmailPermiso"; const val ICLOUD = "icloud"
        const val INSTRUCCIONES = "instrucciones"; const val TIENE = "tiene"
        const val NOMBRE = "nombre"; const val SEGURO = "seguro"; const val NECESITO = "necesito"
        const val CREAR = "crear"; const val OTRO = "otro"; const val OTRO_LISTO = "otroListo"
        const val PRUEBA = "prueba"; const val CASO = "caso"; const val CORREO = "correo"
        const val NUMERO = "numero"; const val AYUDA = "ayuda"; const val CONFIRMADO = "confirmado"
    }
}
