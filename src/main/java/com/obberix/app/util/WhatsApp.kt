package com.obberix.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri

/** Mensajes y chats de WhatsApp. */
object WhatsApp {
    private const val SOPORTE = "573001234567"

    fun ayuda(context: Context, detalle: String?) {
        // A blank or null detail adds nothing, keeping the sentence ending clean.
        val sufijo = if (detalle.isNullOrBlank()) "" else " ($detalle)"
        abrir(context, "Hola ObbeRix, necesito ayuda con la app$sufijo.")
    }

    /** Abre el chat de soporte con el texto prellenado. */
    fun abrir(context: Context, texto: String) {
        abrirChat(context, SOPORTE, texto)
    }

    /**
     * Enviar la llave: si el teléfono tiene 10 dígitos se abre el chat de WhatsApp con el código 57
     * (wa.me solo acepta números con código de país); si no, el selector de compartir.
     */
    fun enviar(context: Context, telefono: String?, texto: String) {
        // Keeps digits only, so "300 123-4567" counts as 10 digits; a null phone gives an empty
        // string.
        val digitos = telefono?.filter { it.isDigit() }.orEmpty()
        // Only a 10-digit number gets the 57 prefix; anything else, including numbers already
        // prefixed, uses the share chooser.
        val colombiano = if (digitos.length == 10) "57$digitos" else null
        if (colombiano != null) {
            abrirChat(context, colombiano, texto)
        } else {
            val enviar = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, texto)
            // NEW_TASK is added because context may not be an Activity.
            context.startActivity(Intent.createChooser(enviar, "Enviar llave").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun chat(context: Context, numeroInternacional: String, texto: String) =
        abrirChat(context, numeroInternacional, texto)

    /** Recomendar ObbeRix a un conocido con el mensaje ARMADO: el negocio solo elige contacto. */
    fun recomendar(context: Context, codigo: String) {
        val mensaje = mensajeRecomendar(codigo)
        // wa.me without a number lets the user pick the contact; the message is URL-encoded so
        // spaces, accents and emoji survive.
        val url = "https://wa.me/?text=" + Uri.encode(mensaje)
        context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** El mensaje que cada negocio le reenvía a sus conocidos, con su código adentro. */
    fun mensajeRecomendar(codigo: String): String =
        "¡Hola! Te recomiendo ObbeRix 🔊: cada vez que te pagan por Nequi Negocios, " +
            "el celular te lo dice en voz alta. Sin pantallazos falsos y sin estar revisando Nequi. " +
            "Los primeros 15 días son gratis. Regístrate con mi código $codigo: https://tienda-voz.example/?ref=$codigo"

    private fun abrirChat(context: Context, numeroInternacional: String, texto: String) {
        // numeroInternacional must be digits with country code and no plus sign for the wa.me
        // path.
        val url = "https://wa.me/$numeroInternacional?text=" + Uri.encode(texto)
        context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Mensaje al vendedor con los pasos numerados para descargar la app e iniciar sesión con la llave. */
    fun mensajeVendedor(vendedor: String, negocio: String?, llave: String, hasta: String?): String =
        """
        |Hola $vendedor, ${negocio ?: "el negocio"} le dio acceso a ObbeRix para ver los pagos del día.
        |
        |1. Si no tiene la app, descárguela aquí: https://app.tienda-voz.example/descargar/punto
        |   En iPhone, abra en Safari: https://app.tienda-voz.example
        |2. Toque INICIAR COMO VENDEDOR y escriba esta llave: *$llave*
        |
        |${Formato.hasta(hasta)}.
    """.trimMargin()

    /**
     * Mensaje con la llave para entrar a la app. [saludo] va después del "Hola";
     * [motivo] es una línea que explica de dónde salió la llave.
     */
    fun mensajeCodigo(saludo: String, motivo: String, codigo: String): String =
        """
        |Hola $saludo, $motivo
        |
        |Su llave es: *$codigo*
        |
        |Abra la app ObbeRix y escríbala donde dice "Escriba su llave". Si aún no tiene la app, descárguela aquí: https://app.tienda-voz.example/descargar/punto
        |
        |La llave sirve una sola vez y vence en 48 horas. Si necesita ayuda, escríbanos a este WhatsApp: +57 300 123 4567.
    """.trimMargin()
}
