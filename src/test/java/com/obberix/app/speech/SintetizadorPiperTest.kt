package com.obberix.app.speech

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SintetizadorPiperTest {
    @Test
    fun carga() {
        val dir = File(System.getProperty("java.io.tmpdir"), "vozmini").apply { mkdirs() }
        val m = File(dir, "m.onnx").apply { writeBytes(VozMini.modelo) }
        val c = File(dir, "m.onnx.json").apply { writeText(VozMini.config("Ha recibido un pago.")) }
        SintetizadorPiper(m, c).use { s ->
            val a = s.sintetizar("Ha recibido un pago.", 1f)
            println("muestras " + a.size + " " + a.take(10))
            assertEquals(16000, s.muestreo)
            assertTrue(a.isNotEmpty())
        }
    }
}
