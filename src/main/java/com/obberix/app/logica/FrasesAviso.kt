package com.obberix.app.logica

import java.util.Locale

/**
 * Las frases del aviso de un pago recibido, armadas en palabras.
 */
object FrasesAviso {

    /**
     * A fixed Colombian Spanish locale makes case changes the same on every device.
     */
    private val LOCALE: Locale = Locale.forLanguageTag("es-CO")

    /** "[negocio: ] ha recibido un pago de veinte mil pesos, de Juan Pérez." */
    fun unPago(valor: Long, quien: String?, negocio: String?): String {
        // Without a payer the sentence ends right after the amount: "Ha recibido un pago de veinte
        // mil pesos."
        val cola = "un pago de ${NumerosEnPalabras.pesos(valor)}${deQuien(quien)}."
        return if (negocio.isNullOrBlank()) "Ha recibido $cola"
        else "${negocio.trim()}: ha recibido $cola"
    }

    /** "[negocio. ] Aviso con retraso: pago de ..." */
    fun atrasado(valor: Long, quien: String?, negocio: String?): String {
        val cola = "Aviso con retraso: pago de ${NumerosEnPalabras.pesos(valor)}" +
            "${deQuien(quien)}. Vea más detalles en sus movimientos."
        return if (negocio.isNullOrBlank()) cola else "${negocio.trim()}. $cola"
    }

    /** "[negocio: ] ha recibido seis pagos, por ciento veinte mil pesos en total." */
    fun varios(cantidad: Int, total: Long, negocio: String?): String {
        // The true flag is passed on to cardinal for the count of payments.
        val cola = "${NumerosEnPalabras.cardinal(cantidad, true)} pagos, " +
            "por ${NumerosEnPalabras.pesos(total)} en total."
        return if (negocio.isNullOrBlank()) "Ha recibido $cola"
        else "${negocio.trim()}: ha recibido $cola"
    }

    /**
     * Muestra con las mismas palabras de un pago real.
     */
    fun muestra(decirQuien: Boolean, negocio: String?): String =
        unPago(VALOR_MUESTRA, if (decirQuien) QUIEN_MUESTRA else null, negocio)

    const val QUIEN_MUESTRA = "Juan Pérez"
    /**
     * The sample text goes through unPago, so it always matches a real notice.
     */
    const val VALOR_MUESTRA = 20_000L

    // ===== Piezas compartidas =====

    /**
     * El pagador legible: hasta dos palabras, cada una con mayúscula inicial,
     * o null si no queda nada.
     */
    fun quienDe(pagador: String?): String? {
        // Only the first two words are kept, so "MARÍA JOSÉ LÓPEZ" becomes "María José".
        val nombre = (pagador ?: "").trim().split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString(" ") { palabra ->
                palabra.lowercase(LOCALE)
                    .replaceFirstChar { it.titlecase(LOCALE) }
            }
        // For null, blank or spaces-only input this gives null rather than "", so deQuien leaves
        // out the ", de" part.
        return nombre.ifBlank { null }
    }

    private fun deQuien(quien: String?): String =
        if (quien.isNullOrBlank()) "" else ", de ${quien.trim()}"
}
