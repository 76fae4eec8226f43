/*
 * Exercises Configuracion over the "obberix" SharedPreferences under Robolectric. Secrets are
 * stored with a "c1:" prefix and read back through fresh instances. Plain values left by older
 * versions are encrypted when they are read. A stored value that no longer decrypts is removed,
 * and losing the session token sets mensajeSalida.
 */
package com.obberix.app.config

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfiguracionTest {

    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = ctx.getSharedPreferences("obberix", Context.MODE_PRIVATE)

    @Test
    fun unSecretoSeGuardaCifradoYSeLeeDeVuelta() {
        Configuracion(ctx).tokenPunto = "tok-123"
        // The raw stored string must not hold the plain token.
        assertFalse(prefs.getString("token_punto", null)!!.contains("tok-123"))
        val otra = Configuracion(ctx)
        assertEquals("tok-123", otra.tokenPunto)
        // A stored point token alone makes esPunto and esDueno both true.
        assertTrue(otra.esPunto && otra.esDueno)
        otra.tokenPunto = null
        assertNull(Configuracion(ctx).tokenPunto)
    }

    @Test
    fun unSecretoSinCifrarDeUnaVersionViejaSeCifraAlLeerlo() {
        // A plain value, as an older version stored it. Reading it returns it and rewrites it with
        // the "c1:" prefix.
        prefs.edit().putString("llave_vendedor", "VEND-1").commit()
        assertEquals("VEND-1", Configuracion(ctx).llaveVendedor)
        assertTrue(prefs.getString("llave_vendedor", null)!!.startsWith("c1:"))
    }

    @Test
    fun unCifradoPerdidoSeOlvidaYDejaDichoPorQue() {
        prefs.edit().putString("token_punto", "c1:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")
            .putString("credencial_diagnostico", "c1:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit()
        val c = Configuracion(ctx)
        // mensajeSalida is still null after the diagnostic credential is read. It is set only when
        // tokenPunto is read on the next lines, so the order of these reads matters.
        assertNull(c.credencialDiagnostico)
        // A lost diagnostic credential is dropped silently; a lost session token says why.
        assertNull(c.mensajeSalida)
        assertNull(c.tokenPunto)
        assertFalse(prefs.contains("token_punto"))
        assertEquals("Por seguridad, vuelva a iniciar sesión en este celular.", c.mensajeSalida)
        assertFalse(c.activada)
    }

    @Test
    fun olvidarElPuntoConservaLaLlaveDelVendedorSiSePide() {
        val c = Configuracion(ctx)
        c.tokenPunto = "tok"
        c.llaveVendedor = "VEND"
        c.puntoId = 9
        // With conservarLlave the vendor key survives, while the token is cleared and puntoId
        // falls back to 0. The plain call below also clears the key and the message.
        c.olvidarPunto("Sesión cerrada", conservarLlave = true)
        assertNull(c.tokenPunto)
        assertEquals(0L, c.puntoId)
        assertEquals("VEND", c.llaveVendedor)
        assertEquals("Sesión cerrada", c.mensajeSalida)
        c.olvidarPunto()
        assertNull(c.llaveVendedor)
        assertNull(c.mensajeSalida)
    }

    @Test
    fun elAvisoDeActualizacionPospuestoVuelveAlDiaOConOtraVersion() {
        val c = Configuracion(ctx)
        val t = 1_000_000L
        c.posponerAvisoActualizacion(42, t)
        // Postponed at t: 23 hours later it is still silent, and at exactly 24 hours it is due. A
        // different version, 43, is due at once.
        assertFalse(c.debeAvisarActualizacion(42, t + 23 * 3_600_000L))
        assertTrue(c.debeAvisarActualizacion(42, t + 24 * 3_600_000L))
        assertTrue(c.debeAvisarActualizacion(43, t))
    }
}
