package com.obberix.app.logica

/** Números y montos en palabras, como se dicen en voz alta en español. */
object NumerosEnPalabras {

    private val UNIDADES = listOf(
        "cero", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve",
        "diez", "once", "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete",
        "dieciocho", "diecinueve", "veinte", "veintiuno", "veintidós", "veintitrés",
        "veinticuatro", "veinticinco", "veintiséis", "veintisiete", "veintiocho", "veintinueve",
    )
    private val DECENAS = listOf("", "", "", "treinta", "cuarenta", "cincuenta", "sesenta", "setenta", "ochenta", "noventa")
    private val CENTENAS = listOf(
        "", "ciento", "doscientos", "trescientos", "cuatrocientos", "quinientos",
        "seiscientos", "setecientos", "ochocientos", "novecientos",
    )

    /** "veinte mil pesos", "un peso", "un millón de pesos". */
    fun pesos(valor: Long): String {
        val de = if (valor != 0L && valor % 1_000_000L == 0L) " de" else ""
        return cardinal(valor, true) + de + if (valor == 1L) " peso" else " pesos"
    }

    /**
     * El número en palabras. Con [antesDeNombre] el uno final se acorta ("veintiún pagos",
     * "un millón").
     */
    fun cardinal(n: Int, antesDeNombre: Boolean = false): String = cardinal(n.toLong(), antesDeNombre)

    fun cardinal(n: Long, antesDeNombre: Boolean = false): String {
        if (n < 0) return "menos " + cardinal(-n, antesDeNombre)
        if (n == 0L) return "cero"
        val millones = n / 1_000_000L
        val resto = n % 1_000_000L
        val partes = mutableListOf<String>()
        if (millones > 0) {
            partes += if (millones == 1L) "un millón" else cardinal(millones, true) + " millones"
        }
        val miles = (resto / 1000).toInt()
        val bajo = (resto % 1000).toInt()
        if (miles > 0) partes += if (miles == 1) "mil" else menosDeMil(miles, true) + " mil"
        if (bajo > 0) partes += menosDeMil(bajo, antesDeNombre)
        return partes.joinToString(" ")
    }

    private fun menosDeMil(n: Int, corto: Boolean): String {
        if (n == 100) return "cien"
        val c = n / 100
        val d = n % 100
        val cola = when {
            d == 0 -> ""
            d < 30 -> UNIDADES[d]
            d % 10 == 0 -> DECENAS[d / 10]
            else -> DECENAS[d / 10] + " y " + UNIDADES[d % 10]
        }.let { if (corto) acortar(it) else it }
        return listOf(CENTENAS[c], cola).filter { it.isNotEmpty() }.joinToString(" ")
    }

    private fun acortar(t: String) = when {
        t.endsWith("veintiuno") -> t.dropLast(3) + "ún"
        t.endsWith("uno") -> t.dropLast(1)
        else -> t
    }
}
