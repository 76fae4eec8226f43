package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno

/**
 * La tarjeta de "Ajustes y revisión": encabezado con el conteo y una fila por cada ajuste, con su marca de
 * estado, el texto, una nota opcional y un botón mientras el ajuste no esté resuelto.
 */
@Composable
internal fun ColumnScope.RevisionTarjetaCompacta(
    fondo: Color,
    filas: List<Fila>,
    marca: String,
    colorMarca: Color,
    faltan: Int,
    revisar: Int,
) {
    // Marked as a heading so screen readers can jump to this card.
    Row(
        Modifier
            .fillMaxWidth()
            .background(fondo)
            .padding(vertical = 12.dp)
            .semantics { heading() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MarcaAj(marca, colorMarca)
        Spacer(Modifier.size(8.dp))
        val resumen = when {
            faltan > 0 -> if (faltan == 1) "Falta 1 ajuste" else "Faltan $faltan ajustes"
            revisar > 0 -> if (revisar == 1) "Revise 1 ajuste" else "Revise $revisar ajustes"
            else -> "Todo listo"
        }
        // The summary turns red only while something is missing; otherwise it follows the mark's
        // color.
        Text(
            resumen,
            color = if (faltan > 0) Sx.rojoTexto else colorMarca,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
        )
    }
    // An empty list leaves only the header.
    filas.forEach { f ->
        Row(
            Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Línea fina arriba de cada fila.
                    drawLine(Color.LightGray, Offset.Zero, Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
                }
                .heightIn(min = 52.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // El símbolo y el color dicen el estado: resuelto, falta (en rojo) o por revisar.
            MarcaAj(
                when (f.ok) { true -> "✓"; false -> "✕"; null -> "!" },
                when (f.ok) { true -> Color(0xFF15803D); false -> Sx.rojo; null -> Color(0xFFD97706) },
            )
            // The weight gives the text all leftover width, which keeps the button at the row's
            // end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(f.texto, color = Diseno.texto, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
                // The note is red only when ok is false; a null or true state shows it in amber.
                f.nota?.let {
                    Text(
                        it,
                        color = if (f.ok == false) Sx.rojoTexto else Color(0xFFB45309),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 19.sp,
                    )
                }
            }
            // The button appears only while the setting is missing or under review.
            if (f.ok != true) {
                // The click label joins the button and the row text, so identical buttons stay
                // distinct to screen readers: "Abrir" on row "X" reads "Abrir: X".
                Text(
                    f.boton,
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Diseno.navy)
                        .clickable(onClickLabel = "${f.boton}: ${f.texto}", role = Role.Button, onClick = f.onClick)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}
