package com.obberix.app.util

import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.Month
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/** Formato de números y fechas para mostrar. Las fechas con hora se muestran en hora de Bogotá. */
object Formato {

    private val locale = Locale.forLanguageTag("")

    /** Número con separador de miles. */
    fun pesos(valor: Long): String =
        NumberFormat.getNumberInstance(locale).format(valor)

    /** Fecha ISO ("2026-05-15") a día, mes y año. Si no se puede leer, la devuelve igual. */
    fun fechaBonita(fecha: String): String = try {
        val d = LocalDate.parse(fecha)
        "${d.dayOfMonth} ${nombreMes(d.monthValue)}-${d.year}"
    } catch (_: Exception) {
        fecha
    }

    /** Fecha con el día de la semana en mayúscula inicial, el día del mes y el nombre del mes. */
    fun fechaLarga(d: LocalDate): String {
        val dia = d.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
            .replaceFirstChar { it.titlecase(locale) }
        return "$dia ${d.dayOfMonth}${d.month.getDisplayName(TextStyle.FULL, locale)}"
    }

    fun fechaCompleta(fecha: String): String = try {
        val d = LocalDate.parse(fecha)
        "${fechaLarga(d)}${d.year}"
    } catch (_: Exception) {
        fecha
    }

    /** Instante ISO a "hasta el ..." con la fecha larga. Null si no hay fecha que valga. */
    fun hastaEl(iso: String?): String? {
        if (iso.isNullOrBlank()) return null
        return try {
            val fecha = Instant.parse(iso)
                .atZone(ZoneId.of("America/Bogota"))
                .toLocalDate()
            "hasta el " + fechaLarga(fecha).replaceFirstChar { it.lowercase(locale) }
        } catch (_: Exception) {
            null
        }
    }

    /** El texto de la prueba gratis, en una línea, con hasta cuándo dura y los días que quedan. */
    fun textoPrueba(hasta: String?, diasRestantes: Int?): String {
        val fecha = hastaEl(hasta)
        return when {
            diasRestantes == 0 -> "Prueba gratis: hoy es el último día."
            fecha == null -> "Prueba gratis."
            diasRestantes == null -> "Prueba gratis $fecha."
            diasRestantes == 1 -> "Prueba gratis $fecha"
            else -> "Prueba gratis $fecha · quedan $diasRestantes días."
        }
    }

    /** La hora de un instante ISO. Vacío si no hay instante; el texto igual si no se puede leer. */
    fun horaExacta(iso: String?): String {
        if (iso.isNullOrBlank()) return ""
        return try {
            Instant.parse(iso)
                .atZone(ZoneId.of("America/Bogota"))
                .format(DateTimeFormatter.ofPattern("", Locale.US))
        } catch (_: Exception) {
            iso
        }
    }

    /** Cuánto falta para un instante, en palabras. Null si no hay fecha que valga. */
    fun quedan(iso: String?, ahora: Long = System.currentTimeMillis()): String? {
        if (iso.isNullOrBlank()) return null
        return try {
            val min = (Instant.parse(iso).toEpochMilli() - ahora) / 60_000L
            when {
                min < 1 -> "menos de 1 min"
                min < 60 -> "$min min"
                min < 60 * 48 -> "${min / 60}" + if (min % 60 > 0) " ${min % 60} min" else ""
                else -> "${min / (60 * 24)} días"
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Fecha ISO a día de la semana abreviado y día del mes. */
    fun diaCorto(fecha: String): String = try {
        val d = LocalDate.parse(fecha)
        "${d.dayOfWeek.getDisplayName(TextStyle.SHORT, locale)
            .trimEnd(*charArrayOf()).replaceFirstChar { it.titlecase(locale) }} ${d.dayOfMonth}"
    } catch (_: Exception) {
        fecha
    }

    /** Nombre del mes y año. */
    fun mesAnio(m: YearMonth): String = "${nombreMes(m.monthValue)} ${m.year}"

    /** Hora "HH:mm" en formato de 12 horas. Si no se puede leer, la devuelve igual. */
    fun hora12(hora: String): String = try {
        LocalTime.parse(hora).format(DateTimeFormatter.ofPattern("", Locale.US))
    } catch (_: Exception) {
        hora
    }

    /** Hora de un instante ISO, precedida del día corto si no es de [hoy]. Vacío si no se puede leer. */
    fun cuandoNota(iso: String, hoy: LocalDate = LocalDate.now(ZoneId.of("America/Bogota"))): String = try {
        val z = Instant.parse(iso).atZone(ZoneId.of("America/Bogota"))
        val hora = hora12("".format(z.hour, z.minute))
        when (val dia = z.toLocalDate()) {
            hoy -> hora
            else -> "${diaCorto(dia.toString())}$hora"
        }
    } catch (_: Exception) {
        ""
    }

    /** Hora de un instante en milisegundos, en hora de Bogotá. */
    fun horaDe(ms: Long): String =
        hora12("".format(Instant.ofEpochMilli(ms).atZone(ZoneId.of("America/Bogota")).hour, Instant.ofEpochMilli(ms).atZone(ZoneId.of("America/Bogota")).minute))

    /** Cada palabra con mayúscula inicial y el resto en minúscula; sobran los espacios repetidos. */
    fun nombrePropio(texto: String): String =
        texto.lowercase(locale).split(" ")
            .filter { it.isNotBlank() }
            .joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(locale) } }

    /** "3000000000" -> "300 000 0000"; el resto queda igual */
    fun telefono(t: String?): String {
        val digits = t?.filter { it.isDigit() }.orEmpty()
        return if (digits.length == 10)
            "${digits.substring(0, 3)} ${digits.substring(3, 6)} ${digits.substring(6)}"
        else t.orEmpty()
    }

    private fun nombreMes(mes: Int): String =
        Month.of(mes).getDisplayName(TextStyle.FULL, locale).replaceFirstChar { it.titlecase(locale) }

    /** Hace cuánto fue un instante ISO: minutos si es reciente, la hora si fue hoy o ayer, si no el día y el mes. */
    fun haceCuanto(iso: String?): String? {
        if (iso.isNullOrBlank()) return "nunca"
        return try {
            val zona = ZoneId.of("America/Bogota")
            val instante = Instant.parse(iso)
            val min = Duration.between(instante, Instant.now()).toMinutes()
            val z = instante.atZone(zona)
            val hoy = LocalDate.now(zona)
            val hora = z.format(DateTimeFormatter.ofPattern("", Locale.US))
            when {
                min < 1 -> "ahora mismo"
                min < 60 -> "hace $min min"
                z.toLocalDate() == hoy -> hora
                z.toLocalDate() == hoy.minusDays(1) -> "ayer $hora"
                else -> {
                    val mes = z.month.getDisplayName(TextStyle.SHORT, locale).trimEnd(*charArrayOf())
                    "${z.dayOfMonth} $mes"
                }
            }
        } catch (_: Exception) {
            iso
        }
    }

    /** Hasta cuándo dura algo: solo la hora si es hoy, si no el día, el mes y la hora. */
    fun hasta(iso: String?): String? {
        if (iso.isNullOrBlank()) return "Sin límite de tiempo"
        return try {
            val zona = ZoneId.of("America/Bogota")
            val t = Instant.parse(iso).atZone(zona)
            val hora = t.format(DateTimeFormatter.ofPattern("", Locale.US))
            when {
                t.toLocalDate() == LocalDate.now(zona) -> "Hasta las $hora"
                else -> {
                    val mes = t.month.getDisplayName(TextStyle.SHORT, locale).trimEnd(*charArrayOf())
                    "Hasta el ${t.dayOfMonth} $mes, $hora"
                }
            }
        } catch (_: Exception) { iso }
    }

    /** Fecha larga, en minúscula inicial, del día de un instante ISO más [masDias]. */
    fun dia(iso: String?, masDias: Long = 0): String? {
        if (iso.isNullOrBlank()) return null
        return try {
            val fecha = Instant.parse(iso)
                .atZone(ZoneId.of("America/Bogota"))
                .toLocalDate().plusDays(masDias)
            fechaLarga(fecha).replaceFirstChar { it.lowercase(locale) }
        } catch (_: Exception) { null }
    }

    /** Cuándo fue el último uso, en palabra corta. */
    fun cuandoUso(iso: String?): String {
        if (iso.isNullOrBlank()) return "no se sabe"
        return try {
            val zona = ZoneId.of("America/Bogota")
            val t = Instant.parse(iso).atZone(zona)
            val hoy = LocalDate.now(zona)
            val dia = t.toLocalDate()
            when {
                dia == hoy -> "" + "".format(t.hour, t.minute).let { hora12(it) }
                dia == hoy.minusDays(1) -> "ayer"
                else -> "${t.dayOfMonth}${t.month.getDisplayName(TextStyle.FULL, locale)}"
            }
        } catch (_: Exception) { "no se sabe" }
    }

    fun hasta(ms: Long): String? =
        hasta(if (ms > 0) Instant.ofEpochMilli(ms).toString() else null)
}
