package com.obberix.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class FormatoTest {

    @Test
    fun montosConSeparadorDeMilesYNombresYTelefonos() {
        // One and the same separator between each group of three digits.
        assertTrue(Formato.pesos(1_000_000), Regex("1(\\D)000\\1000").matches(Formato.pesos(1_000_000)))
        assertEquals("500", Formato.pesos(500))
        // Spaces are trimmed and collapsed, and each word is capitalized.
        assertEquals("Juan Pérez", Formato.nombrePropio("  JUAN   pérez "))
        // Ten digits are grouped 3-3-4. Input with other digit counts comes back as given, and
        // null gives "".
        assertEquals("300 123 4567", Formato.telefono("(300) 123-4567"))
        assertEquals("12345", Formato.telefono("12345"))
        assertEquals("", Formato.telefono(null))
    }

    @Test
    fun fechasIlegiblesSeDevuelvenIgualOQuedanEnNada() {
        val bonita = Formato.fechaBonita("2026-05-15")
        // The month's name depends on the locale, so only the day and the year are checked.
        assertTrue(bonita, bonita.startsWith("15 ") && bonita.endsWith("-2026"))
        assertEquals("15/05/2026", Formato.fechaBonita("15/05/2026"))
        assertNull(Formato.hastaEl("mañana"))
        assertNull(Formato.hastaEl(" "))
        assertEquals("nunca", Formato.haceCuanto(null))
        assertEquals("ayer?", Formato.haceCuanto("ayer?"))
        // 0L means there is no end date.
        assertEquals("Sin límite de tiempo", Formato.hasta(0L))
        assertEquals("no se sabe", Formato.cuandoUso("x"))
    }

    @Test
    fun lasFechasConHoraSeLeenEnHoraDeBogota() {
        // 03:00 UTC on the 16th is still the 15th in Bogotá (UTC-5).
        val fecha = Formato.hastaEl("2026-05-16T03:00:00Z")!!
        assertTrue(fecha, fecha.startsWith("hasta el ") && fecha.contains(" 15") && !fecha.contains("16"))
        // The Bogotá date is the 15th, and two days later is the 17th.
        assertTrue(Formato.dia("2026-05-16T03:00:00Z", masDias = 2)!!.contains(" 17"))
    }

    @Test
    fun textoDeLaPruebaGratisSegunLosDiasQueQuedan() {
        val hasta = "2026-05-20T15:00:00Z"
        val fecha = Formato.hastaEl(hasta)
        // With 0 days left, the last-day text replaces the date.
        assertEquals("Prueba gratis: hoy es el último día.", Formato.textoPrueba(hasta, 0))
        assertEquals("Prueba gratis.", Formato.textoPrueba(null, 3))
        assertEquals("Prueba gratis $fecha.", Formato.textoPrueba(hasta, null))
        assertEquals("Prueba gratis $fecha · quedan 3 días.", Formato.textoPrueba(hasta, 3))
    }

    @Test
    fun cuantoFaltaEnPalabras() {
        // The reference time is passed in, so the results never depend on the machine clock.
        val ahora = Instant.parse("2026-05-15T12:00:00Z").toEpochMilli()
        assertEquals("menos de 1 min", Formato.quedan("2026-05-15T12:00:30Z", ahora))
        assertEquals("45 min", Formato.quedan("2026-05-15T12:45:00Z", ahora))
        assertEquals("3 días", Formato.quedan("2026-05-18T12:00:00Z", ahora))
        assertNull(Formato.quedan("pronto", ahora))
    }
}
