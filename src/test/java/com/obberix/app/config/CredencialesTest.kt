package com.obberix.app.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredencialesTest {

    @Test
    fun loCifradoSeLeeDeVuelta() {
        val a = Credenciales.cifrar("llave-ñ")
        // The stored text must not contain the plain secret.
        assertFalse(a.contains("llave"))
        // A fresh IV each time: the same secret never gives the same text.
        assertNotEquals(a, Credenciales.cifrar("llave-ñ"))
        assertEquals(Credenciales.Lectura.Bien("llave-ñ"), Credenciales.leer(a))
    }

    @Test
    fun textoSinCifrarOCifradoIlegible() {
        // Text without the "c1:" prefix is read as unencrypted, not as lost.
        assertEquals(Credenciales.Lectura.SinCifrar("vieja"), Credenciales.leer("vieja"))
        val cifrado = Credenciales.cifrar("llave")
        // One altered byte fails GCM's check; a body too short to hold the IV fails too.
        val alterado = cifrado.dropLast(3) + (if (cifrado[cifrado.length - 3] == 'A') "B" else "A") + cifrado.takeLast(2)
        assertEquals(Credenciales.Lectura.Perdida, Credenciales.leer(alterado))
        // "AAAA" decodes to only 3 bytes.
        assertEquals(Credenciales.Lectura.Perdida, Credenciales.leer("c1:AAAA"))
    }
}
