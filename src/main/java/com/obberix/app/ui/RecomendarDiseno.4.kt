package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.util.Distribucion
import com.obberix.app.util.Formato

// Card summarizing the pending 50 % discounts and their effect on the next charge
// (at most two are applied to the next month).
@Composable
internal fun DescuentosRc(pendientes: Int, precio: Long?, valor: Long) {
    // Nothing is drawn without at least one pending discount, a known price and a positive
    // discount value.
    if (pendientes <= 0 || precio == null || valor <= 0) return
    // At most two discounts count toward the next charge; 5 pending gives usados 2 and quedan 3.
    val usados = minOf(pendientes, 2)
    val quedan = pendientes - usados
    // The charge can go to zero or below, e.g. price 10000 with two discounts of 6000 gives -2000,
    // which is shown as a free month.
    val proximo = precio - usados * valor

    Row(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(18.dp)).background(Color(0xFFF0FDF4))
            .border(2.dp, Color(0xFF86EFAC), RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChuloCirculoAsis(size = 40.dp)
        Column(Modifier.weight(1f)) {
            Text(
                if (pendientes == 1) "Tiene 1 descuento del 50 %"
                else "Tiene $pendientes descuentos del 50 %",
                color = verdeTextoC, fontSize = 16.sp, fontWeight = FontWeight.Black
            )
            Text(
                when {
                    proximo <= 0 -> "Su próximo mes es gratis."
                    // The amounts are printed only when Distribucion.muestraCobro is set;
                    // otherwise a generic line replaces them.
                    Distribucion.muestraCobro ->
                        "Su próximo mes: $${Formato.pesos(proximo)} (en vez de $${Formato.pesos(precio)})."
                    else -> "Se descuenta de su próximo mes."
                },
                color = verdeTextoC, fontSize = 15.sp, lineHeight = 21.sp
            )
            // The carry-over line appears only when more than two discounts were pending.
            if (quedan > 0) {
                Text(
                    if (quedan == 1) "Le queda 1 descuento para el mes siguiente."
                    else "Le quedan $quedan descuentos para los meses siguientes.",
                    color = verdeC, fontSize = 15.sp, lineHeight = 21.sp
                )
            }
        }
    }
}
