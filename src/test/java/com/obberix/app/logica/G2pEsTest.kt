/*
 * Checks G2pEs. fonemas turns Spanish text into a phoneme string with stress marks. Sound changes
 * are applied across word boundaries but never across punctuation. numeros maps that string to ids
 * using a symbol table.
 */
package com.obberix.app.logica

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class G2pEsTest {

    @Test
    fun pasaUnAvisoAFonemas() {
        assertEquals(
            "ˈa rˌesiβˈiðo ˈum pˈaɣo ðe xwˈam pˈeɾes.",
            G2pEs.fonemas("Ha recibido un pago de Juan Pérez."),
        )
    }

    @Test
    fun lasAsimilacionesCruzanPalabrasPeroNoLaPuntuacion() {
        assertEquals("ˈum pˈeso", G2pEs.fonemas("un peso"))
        // The comma stops n from turning into m before p.
        assertEquals("ˈun, pˈeso", G2pEs.fonemas("un, peso"))
        assertEquals("el rˈiʲo", G2pEs.fonemas("el río"))
        assertEquals("la βˈoða", G2pEs.fonemas("la boda"))
        assertEquals("sˈi, dˈeðo", G2pEs.fonemas("sí, dedo"))
        // A final n before a word spelled with j stays n.
        assertEquals("kon xamˈon", G2pEs.fonemas("con jamón"))
        // Before g the final n becomes ŋ.
        assertEquals("ˈuŋ ɡˈato", G2pEs.fonemas("un gato"))
    }

    @Test
    fun acentosDeAtonasAdverbiosYPalabrasEspeciales() {
        // "pero" gets the secondary stress mark, not the primary one.
        assertEquals("pˌeɾo", G2pEs.fonemas("pero"))
        // The -mente adverb keeps a stress on each part.
        assertEquals("rˈapiðamˈente", G2pEs.fonemas("rápidamente"))
        assertEquals("mˈɛxiko", G2pEs.fonemas("México"))
        assertEquals("tˈɛŋɡo", G2pEs.fonemas("tengo"))
    }

    @Test
    fun numerosPoneSeparadoresYSaltaLoQueNoConoce() {
        val mapa = mapOf("^" to intArrayOf(1), "_" to intArrayOf(0), "$" to intArrayOf(2), "a" to intArrayOf(5), "ˈ" to intArrayOf(9))
        // The start symbol gives 1, and each kept symbol is followed by the "_" separator (0). "z"
        // is not in the map and is skipped, and the end symbol (2) closes the array. The result is
        // ^ 0 ˈ 0 a 0 $.
        assertArrayEquals(longArrayOf(1, 0, 9, 0, 5, 0, 2), G2pEs.numeros("ˈaz", mapa))
    }
}
