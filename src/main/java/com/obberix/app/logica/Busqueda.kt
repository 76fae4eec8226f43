package com.obberix.app.logica

import com.obberix.app.model.Pago
import java.text.Normalizer
import java.util.Locale

/**
 * Lógica pura de la búsqueda por nombre de pagador: normalizar y decidir coincidencias,
 * sin Android.
 */
object Busqueda {
    /**
     * The normalized query is cut to this length before matching, so longer input is ignored past
     * it.
     */
    private const val MAX = 60 // largo máximo de la búsqueda
    private val marcas = Regex("[\\u0300-\\u036f]")
    /**
     * Includes the no-break space, which some inputs may not treat as \s.
     */
    private val espacios = Regex("[\\s\\u00a0]+")

    /** Minúsculas, sin acentos y con espacios colapsados — para ignorar "josé"≈"JOSE". */
    fun normalizar(t: String?): String {
        val desacentuado = Normalizer.normalize(t ?: "", Normalizer.Form.NFD)
            .replace(marcas, "")
        return desacentuado.lowercase(Locale.ROOT).replace(espacios, " ").trim()
    }

    /**
     * Coincide si [busqueda] aparece en el pagador normalizado, o — cuando trae dígitos —
     * sus dígitos aparecen en el valor del pago.
     */
    fun coincide(pagador: String?, valor: Long, busqueda: String): Boolean {
        val q = normalizar(busqueda).take(MAX)
        // An empty query after normalizing matches every payment.
        if (q.isEmpty()) return true
        // Digits are pulled from anywhere in the query: "juan 50" matches a value containing "50"
        // even when the name does not match.
        val digitos = q.filter { it in '0'..'9' }
        return normalizar(pagador).contains(q) ||
            (digitos.isNotEmpty() && valor.toString().contains(digitos))
    }

    /** Los pagos que coinciden, en su orden original. Vacío → todos. */
    fun filtrar(pagos: List<Pago>, busqueda: String): List<Pago> {
        // Returns the same list unchanged when there is nothing to search.
        if (normalizar(busqueda).isEmpty()) return pagos
        return pagos.filter { coincide(it.pagador, it.valor, busqueda) }
    }
}
