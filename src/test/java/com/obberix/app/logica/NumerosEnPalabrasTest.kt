/*
 * Checks NumerosEnPalabras: pesos writes an amount as spoken Spanish, adding "de" after whole
 * millions, and cardinal writes a number, using the short form "un" only when asked to or before
 * "mil".
 */
package com.obberix.app.logica

import org.junit.Assert.assertEquals
import org.junit.Test

class NumerosEnPalabrasTest {

    @Test
    fun dicePesosComoSeDicenEnVozAlta() {
        assertEquals("veintiún mil pesos", NumerosEnPalabras.pesos(21_000))
        // "de pesos" follows a whole million; 2 500 000 below shows that amounts with a remainder
        // drop it.
        assertEquals("un millón de pesos", NumerosEnPalabras.pesos(1_000_000))
        assertEquals("un peso", NumerosEnPalabras.pesos(1))
        assertEquals("ciento cincuenta y tres mil cuatrocientos pesos", NumerosEnPalabras.pesos(153_400))
    }

    @Test
    fun deSoloTrasMillonesRedondosYCienSoloExacto() {
        assertEquals("veintiún millones de pesos", NumerosEnPalabras.pesos(21_000_000))
        assertEquals("dos millones quinientos mil pesos", NumerosEnPalabras.pesos(2_500_000))
        assertEquals("cien mil pesos", NumerosEnPalabras.pesos(100_000))
        // "cien" is used only for an exact hundred, as 130 shows; 101 000 begins with "ciento".
        assertEquals("ciento un mil un pesos", NumerosEnPalabras.pesos(101_001))
        assertEquals("cero pesos", NumerosEnPalabras.pesos(0))
    }

    @Test
    fun elUnoSeAcortaSoloAntesDeUnNombre() {
        assertEquals("treinta y uno", NumerosEnPalabras.cardinal(31))
        // The second argument marks a noun as following, which shortens uno to un.
        assertEquals("treinta y un", NumerosEnPalabras.cardinal(31, true))
        // Before "mil" the one is always shortened.
        assertEquals("veintiún mil veintiuno", NumerosEnPalabras.cardinal(21_021))
        assertEquals("menos cinco", NumerosEnPalabras.cardinal(-5))
    }
}
