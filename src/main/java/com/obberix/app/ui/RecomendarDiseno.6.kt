package com.obberix.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.obberix.app.model.Recomendado
import java.time.Instant
import java.time.ZoneId

/** Texto de estado en lenguaje claro para el recomendador. */
internal fun estadoTexto(x: Recomendado): String = when (x.estado) {
    "pago" -> "Ya pagó — usted ganó 50 % de descuento"
    "prueba" -> if (x.sinEmpezar) {
        "Se registró — su prueba gratis empieza con su primer pago"
    } else {
        // A missing day count is shown as 0 days; only exactly 1 uses the singular "día".
        val d = x.dias ?: 0
        "En prueba gratis — le quedan ${if (d == 1) "1 día" else "$d días"}"
    }
    else -> "No siguió"
}

/** Fecha larga en español ("día de mes de año") a partir de una marca de tiempo ISO, en hora de Colombia. */
internal fun fechaRegistroRc(iso: String): String {
    // Any failure, such as text that is not ISO-8601 with a zone or offset, yields an empty string
    // instead of throwing.
    return try {
        // The instant is converted to Bogotá time before taking the date, so late-evening UTC-5
        // registrations keep their local calendar day.
        val d = Instant.parse(iso).atZone(ZoneId.of("America/Bogota")).toLocalDate()
        // monthValue runs 1..12, so the index is monthValue - 1.
        val meses = listOf(
            "enero", "febrero", "marzo", "abril", "mayo", "junio",
            "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre",
        )
        "${d.dayOfMonth} de ${meses[d.monthValue - 1]} de ${d.year}"
    } catch (_: Throwable) {
        ""
    }
}

// Borde de color según el estado, a lo alto del elemento.
internal fun drawEstadoBorder(e: EstadoRc, drawBehind: DrawScope) {
    // The bar is 5dp wide, spans the full height and is drawn at the top-left origin.
    drawBehind.drawRect(
        color = e.color,
        size = Size(with(drawBehind) { 5.dp.toPx() }, drawBehind.size.height),
    )
}

private fun setTextState(states: MutableState<String>, c: String) {
    states.value = c
}

private fun setTextState2(states: MutableState<String>, c: String) {
    states.value = c
}

private fun setTextState3(states: MutableState<String>, c: String) {
    states.value = c
}

private fun invokeNegocio(x: (String) -> Unit, n: Recomendado) {
    x(n.negocio)
}
