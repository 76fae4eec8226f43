package com.obberix.app.logica

import com.obberix.app.model.FiltroCorreo
import java.net.URLEncoder

/**
 * Ayudante del Correo: la lógica que no es de dibujar.
 *
 *  - qué tipo de correo se escribió (vacío, mal escrito o de qué proveedor)
 *  - los enlaces a Gmail para entrar directo al lugar correcto
 *  - los mensajes de ayuda prellenados con banco, correo y paso
 */
object CorreoLogica {

    const val GMAIL = "gmail"
    const val ICLOUD = "icloud"
    const val OTRO = "otro"
    const val MAL = "mal"
    const val VACIO = "vacio"

    const val DESTINO = "buzon@avisos.example"

    private val FORMA = Regex("^[^@\\s]+@[^@\\s]+\\.[a-z]{2,}$")

    /**
     * A qué proveedor pertenece el correo, o si está vacío o mal escrito.
     */
    fun tipo(correo: String): String {
        val c = correo.trim().lowercase()
        // With no @ the whole text becomes the domain, but the format check rejects it first.
        val dominio = c.substringAfter("@")
        return when {
            c.isEmpty() -> VACIO
            !FORMA.matches(c) -> MAL
            dominio == "gmail.com" -> GMAIL
            dominio in setOf("icloud.com", "me.com", "mac.com") -> ICLOUD
            else -> OTRO
        }
    }

    const val MINUTOS_PERMISO = 10

    // Codifica para la URL de Gmail: espacios como %20 y paréntesis sin escapar.
    private fun cod(t: String) = URLEncoder.encode(t, "UTF-8")
        .replace("+", "%20")
        .replace("%28", "(")
        .replace("%29", ")")

    /** La pantalla de Configuración, conmutada a la cuenta que toque. */
    fun enlaceGmail(gmail: String): String =
        "https://mail.google.com/mail/?authuser=${cod(gmail.trim().lowercase())}" +
            "#settings/general"

    /**
     * Abre la creación del filtro con el remitente y, si hay, las palabras
     * ya escritas. Sin palabras usa el asunto; sin ninguno, sólo el remitente.
     */
    fun enlaceFiltro(gmail: String, f: FiltroCorreo): String {
        val palabras = f.palabras
            ?: f.asunto?.let { "subject:($it)" }
        val cuenta = cod(gmail.trim().lowercase())
        val de = cod(f.de)
        // Without words or a subject, the has parameter is omitted entirely.
        val has = palabras?.let { "&has=${cod(it)}" } ?: ""
        return "https://mail.google.com/mail/?authuser=$cuenta#create-filter/from=$de$has"
    }

    const val ICLOUD_MAIL = "https://www.icloud.com/mail"

    fun mensajeCambiarCorreo(banco: String, correo: String) =
        "Hola, mi correo en $banco es ${correo.trim()}. " +
            "Quiero cambiarlo por un Gmail o iCloud para recibir los avisos " +
            "de pago. ¿Me ayudan?"

    fun mensajeAyuda(banco: String, correo: String, paso: String?) =
        "Hola, estoy conectando los avisos de $banco por correo " +
            "(${correo.trim()})" +
            (paso?.let { " y me enredé en: $it" } ?: "") +
            ". ¿Me ayudan?"
}
