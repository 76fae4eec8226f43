/*
 * Checks the Spanish sentences FrasesAviso builds from an amount, a payer and a business. Amounts
 * are spelled out, with "veintiún" and "un" agreeing with the noun. The business becomes a prefix,
 * and a null or blank one is left out.
 */
package com.obberix.app.logica

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FrasesAvisoTest {

    @Test
    fun armaElAvisoDeUnPagoAtrasadoOVarios() {
        assertEquals(
            "Ha recibido un pago de veintiún mil pesos, de Juan Pérez.",
            FrasesAviso.unPago(21_000, "Juan Pérez", null),
        )
        assertEquals(
            "Tienda Ana. Aviso con retraso: pago de un millón de pesos. Vea más detalles en sus movimientos.",
            FrasesAviso.atrasado(1_000_000, null, " Tienda Ana "),
        )
        assertEquals(
            "Tienda Ana: ha recibido veintiún pagos, por un peso en total.",
            FrasesAviso.varios(21, 1, "Tienda Ana"),
        )
        // The sample says exactly what a real payment would.
        assertEquals(FrasesAviso.unPago(20_000, "Juan Pérez", "Tienda"), FrasesAviso.muestra(true, "Tienda"))
    }

    @Test
    fun elPagadorSeDiceConSusDosPrimerasPalabras() {
        // Extra spaces are collapsed and only the first two words are kept, turned from all
        // capitals into "María José". A blank name gives null.
        assertEquals("María José", FrasesAviso.quienDe("  MARÍA   JOSÉ LÓPEZ "))
        assertNull(FrasesAviso.quienDe("   "))
        // Without a payer the sentence ends after the amount.
        assertEquals("Ha recibido un pago de veinte mil pesos.", FrasesAviso.unPago(20_000, FrasesAviso.quienDe(null), " "))
    }
}
