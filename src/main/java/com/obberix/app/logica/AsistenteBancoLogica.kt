package com.obberix.app.logica

import com.obberix.app.model.BancoActivo
import com.obberix.app.model.SolicitudBanco
import org.json.JSONObject
import java.text.Normalizer
import java.time.Instant
import java.util.Locale

// Lógica pura del asistente: textos, números de paso y el paso de la pantalla según la
// solicitud, sin Android.

object AsistenteBancoLogica {

    /** Pasos del asistente por Nequi. */
    const val TOTAL_PASOS = 5

    /** Paso que sigue al del número, según la solicitud; null mientras Nequi no confirma. */
    fun siguienteDeNumero(s: SolicitudBanco?): String? {
        // Without a request, or once it has left "configurando", the wizard goes straight to the
        // test payment; the null return below is the only case that keeps the screen on the number
        // step.
        if (s == null || s.estado != "configurando") return "prueba"
        if (s.nequi?.confirmadoEn == null) return null
        // After Nequi confirms, "confirmado" is shown only while no test payment has arrived; with
        // one already recorded it skips to "prueba".
        return if (s.prueba == null) "confirmado" else "prueba"
    }

    /**
     * Keys must match the step names numbered in numeroPaso; a key missing there would print "Paso
     * null".
     */
    private val ETIQUETA = mapOf(
        "tiene" to "¿tiene Nequi Negocios?",
        "seguro" to "revisando si tiene Nequi Negocios",
        "nombre" to "nombre en Nequi",
        "crear" to "creando el negocio en Nequi",
        "numero" to "agregando el número y el código",
        "confirmado" to "Nequi confirmó",
        "prueba" to "pago de prueba",
        "banco" to "escogiendo el banco",
        "medio" to "escogiendo SMS o correo"
    )

    /** Etiquetas de la ruta por correo. */
    private val ETIQUETA_CORREO = mapOf(
        "correo" to "Correo · escribiendo su correo",
        "gmailModo" to "Gmail 1 de 3 · modo computador",
        "gmailPermiso" to "Gmail 2 de 3 · permiso de reenvío",
        "gmailFiltro" to "Gmail 3 de 3 · filtro",
        "icloud" to "iCloud · regla de reenvío"
    )

    /**
     * Steps that share a number are two screens of the same wizard step; the highest is
     * TOTAL_PASOS, and unknown or email steps give null.
     */
    fun numeroPaso(paso: String): Int? = when (paso) {
        "banco", "medio" -> 1
        "tiene", "seguro" -> 2
        "nombre", "crear" -> 3
        "numero", "confirmado" -> 4
        "prueba" -> 5
        else -> null
    }

    /** Etiqueta legible de un paso: la de la ruta por correo tal cual, o la del Nequi con su número. */
    fun etiquetaPaso(paso: String?): String? {
        if (paso == null) return null
        // Email-route labels are checked first and returned without a step number, since
        // numeroPaso has none for them.
        ETIQUETA_CORREO[paso]?.let { return it }
        ETIQUETA[paso]?.let { return "Paso ${numeroPaso(paso)} · $it" }
        return null
    }

    /**
     * Texto del caso.
     * Orden: Correo → agregar → cambiar → etiqueta del paso (Nequi o correo).
     */
    fun paraCaso(a: AsistenteBanco): String? = when {
        // Same precedence as cuerpoCorreo and cuerpoNequi: a card case wins over adding, and
        // adding wins over replacing.
        a.tarjeta != null -> "Correo para ${a.actual}"
        a.agregar -> "Agregar banco ($5.000)"
        a.reemplaza != null -> "Cambiar ${a.actual}"
        else -> etiquetaPaso(a.pasoAntes)
    }

    /**
     * Motivos de la segunda pregunta, según el paso; sin paso conocido, la lista general.
     * [correo]: el paso de prueba por correo trae su propia lista.
     */
    fun motivos(
        pasoAntes: String?,
        tiene: Boolean? = null,
        correo: Boolean = false
    ): List<Pair<String, String>> = when (pasoAntes) {
        "nombre" -> if (tiene == false) MOTIVOS_CREAR else MOTIVOS_NOMBRE
        "crear" -> MOTIVOS_CREAR
        "numero" -> MOTIVOS_NUMERO
        "prueba" -> if (correo) MOTIVOS_PRUEBA_CORREO else MOTIVOS_PRUEBA
        else -> MOTIVOS_OTROS
    }

    /** Motivos que incluyen el nombre que escribió en Nequi. */
    val MOTIVOS_CON_NOMBRE = setOf("nombre_diferente", "ya_tenia_negocio")

    /**
     * "nombre_diferente" and "ya_tenia_negocio" here belong to MOTIVOS_CON_NOMBRE, so choosing
     * them brings the name into play.
     */
    private val MOTIVOS_CREAR = listOf(
        "nombre_no_acepta" to "Nequi no me acepta el nombre que ustedes me dieron",
        "nombre_diferente" to "En Nequi escribí el nombre diferente",
        "ya_tenia_negocio" to "Ya tenía mi negocio en Nequi con otro nombre",
        "acompanar_paso" to "No entiendo un paso, quiero que me acompañen",
        "otra" to "Otra cosa"
    )
    private val MOTIVOS_NOMBRE = listOf(
        "no_encuentra" to "No encuentro QR Negocios en mi Nequi",
        "nombre_diferente" to "El nombre en Nequi está mal escrito",
        "acompanar_paso" to "No entiendo un paso, quiero que me acompañen",
        "otra" to "Otra cosa"
    )
    private val MOTIVOS_NUMERO = listOf(
        "codigo_no_llega" to "No me llega el código",
        "no_deja_agregar" to "Nequi no me deja agregar el número",
        "no_encuentra" to "No encuentro dónde se hace",
        "otra" to "Otra cosa"
    )
    private val MOTIVOS_PRUEBA = listOf(
        "prueba_no_llega" to "El pago de prueba no llega",
        "otra" to "Otra cosa"
    )
    private val MOTIVOS_PRUEBA_CORREO = listOf(
        "prueba_no_llega" to "El pago de prueba no llega",
        "no_encuentra_filtro" to "No encuentro el filtro o la regla",
        "otra" to "Otra cosa"
    )
    /**
     * Used for any step without its own list, including null and the email steps.
     */
    private val MOTIVOS_OTROS = listOf(
        "codigo_no_llega" to "No me llega el código",
        "no_deja_agregar" to "Nequi no me deja agregar el número",
        "no_encuentra" to "No encuentro dónde se hace",
        "prueba_no_llega" to "El pago de prueba no llega",
        "otra" to "Otra cosa"
    )

    /**
     * Nombre del negocio para buscarlo en Nequi: mayúsculas, sin acentos, sin numerales,
     * un espacio solo como separador, 80 caracteres máximo.
     */
    fun limpiarNombre(t: String): String {
        // NFD splits each accented letter into base plus combining mark so the range below drops
        // only the accent: "José #3" becomes "JOSE 3".
        val sinNumerales = Normalizer.normalize(t, Normalizer.Form.NFD)
            .replace(Regex("[\\u0300-\\u036f]"), "")
            .replace('#', ' ')
        // Collapsing runs after replacing '#' keeps "A # B" from leaving two spaces; trimming
        // happens before the 80-character cut, so the result can end in a space.
        return sinNumerales.replace(Regex("\\s+"), " ")
            .trim()
            .uppercase(Locale.ROOT)
            .take(80)
    }

    // Bancos para la lista de interesados: clave → etiqueta.
    val BANCOS_INTERESADO = listOf(
        "davivienda" to "Davivienda",
        "daviplata" to "Daviplata",
        "bogota" to "Banco de Bogotá",
        "caja_social" to "Banco Caja Social",
        "otro" to "Otro"
    )

    /** Cuerpo del pedido por CORREO: banco + medio. El modo se describe igual que
     *  en el Nequi; la tarjeta del caso va primero. */
    fun cuerpoCorreo(a: AsistenteBanco, correo: String, proveedor: String): JSONObject =
        JSONObject()
            .put("banco", a.banco)
            .put("medio", "correo")
            .put("correo", correo.trim().lowercase(Locale.ROOT))
            .put("proveedor", proveedor)
            .apply {
                // Only one mode key is sent; with several fields set, the first branch wins.
                when {
                    a.tarjeta != null -> put("tarjeta", a.tarjeta)
                    a.agregar -> put("modo", "agregar")
                    a.reemplaza != null -> put("reemplaza", a.reemplaza)
                }
            }

    /**
     * Cuerpo del pedido por SMS a Nequi, con el modo del caso.
     */
    fun cuerpoNequi(a: AsistenteBanco, nombre: String): JSONObject =
        JSONObject()
            .put("banco", "nequi")
            .put("medio", "sms")
            .put("nombreNequi", nombre)
            .put("tieneNequi", a.tiene != false) // sin respuesta cuenta como que sí tiene
            .apply {
                when {
                    a.tarjeta != null -> put("tarjeta", a.tarjeta)
                    a.agregar -> put("modo", "agregar")
                    a.reemplaza != null -> put("reemplaza", a.reemplaza)
                }
            }

    /** Mensaje según la respuesta del servidor. */
    fun deServidor(error: String?, codigo: Int, a: AsistenteBanco): String = when (error) {
        "nombre_nequi_invalido" -> "Escriba el nombre del negocio."
        "demasiados_intentos" -> "Demasiados intentos seguidos. Espere unos minutos."
        "banco_no_activo" -> "Ese Nequi ya no está en este negocio. Cierre y abra Mi negocio otra vez."
        "ya_es_de_otro" -> if (a.tiene != false) {
            "Ese nombre ya lo usa otro negocio de ObbeRix. Toque «Necesito ayuda» y le escribimos."
        } else {
            "Ese nombre ya lo usa otro negocio de ObbeRix. Escoja uno de los que están libres."
        }
        "ya_activo" -> when {
            // With a card case the server answer can mean either of two conflicts, so the message
            // names both.
            a.tarjeta != null -> "Este Nequi ya avisa por SMS, o ese nombre ya está en otro Nequi de este negocio."
            else -> "Ese nombre ya está activo en este negocio."
        }
        else -> "No se pudo guardar ($codigo). Intente de nuevo."
    }

    /** "Hace 2 días" junto al estado. null si no hay ISO válida. */
    fun haceCuanto(iso: String?, ahoraMs: Long): String? {
        if (iso == null) return null
        // A malformed timestamp gives null instead of throwing, the same as a missing one.
        val antes = runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull() ?: return null
        // Whole minutes, rounded down; a time in the future counts as 0 and reads "hace un
        // momento".
        val min = ((ahoraMs - antes) / 60_000).coerceAtLeast(0)
        return when {
            min < 1 -> "hace un momento"
            min < 60 -> "hace $min min"
            min < 24 * 60 -> "hace ${min / 60} h"
            // Between 24 and 47 hours says "1 día"; from 48 hours on it divides, e.g. 4320 min →
            // "hace 3 días".
            min < 2 * 24 * 60 -> "hace 1 día"
            else -> "hace ${min / (24 * 60)} días"
        }
    }

    /** Minutos desde configurar sin pago de prueba tras los que este se considera tarde. */
    const val MINUTOS_AYUDA = 15

    fun pruebaTarde(s: SolicitudBanco, ahoraMs: Long): Boolean {
        // Once a test payment exists it is never late.
        if (s.prueba != null) return false
        val configurado = s.configuradoEn
            ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: return false
        // Strictly greater: at exactly 15 minutes (900000 ms) it is not late yet.
        return ahoraMs - configurado > MINUTOS_AYUDA * 60_000L
    }

    /**
     * Si el banco activo es lo que pidió la solicitud. SMS empata por nombreNequi;
     * correo, por correo y cuenta.
     */
    fun esLoPedido(a: BancoActivo, s: SolicitudBanco): Boolean {
        // Active banks with several channels keep SMS and email data in sub-objects; otherwise the
        // fields sit flat on the bank.
        if (a.banco != s.banco) return false
        if (a.conMedios) {
            return when (s.medio) {
                "sms" -> a.sms?.nombreNequi == s.nombreNequi
                else -> a.correoMedio?.correo == s.correo &&
                    (s.cuenta.isNullOrEmpty() || (a.correoMedio?.cuenta ?: "") == (s.cuenta ?: ""))
            }
        }
        // For email, an empty or missing requested account matches any account; otherwise a null
        // account counts as "".
        return a.medio == s.medio && (
            when (s.medio) {
                "sms" -> a.nombreNequi == s.nombreNequi
                else -> a.correo == s.correo &&
                    (s.cuenta.isNullOrEmpty() || (a.cuenta ?: "") == (s.cuenta ?: ""))
            }
            )
    }

    /**
     * El paso de la pantalla según la solicitud:
     * SMS, o el proveedor y los avances de la ruta por correo.
     */
    fun pasoDe(s: SolicitudBanco): String = when {
        // A rejected request goes back to choosing the bank; any state other than "configurando"
        // shows the test step.
        s.estado == "rechazada" -> "banco"
        s.estado != "configurando" -> "prueba"
        s.medio == "sms" -> "numero"
        // Help takes precedence over the provider steps of the email route.
        s.ayuda -> "ayuda"
        s.proveedor == "icloud" -> "icloud"
        // Gmail goes to the filter once forwarding permission is recorded.
        s.proveedor == "gmail" -> if (s.permisoEn != null) "gmailFiltro" else "gmailPermiso"
        else -> "como"
    }
}
