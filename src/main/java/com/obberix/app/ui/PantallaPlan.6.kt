package com.obberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.MiPlan
import com.obberix.app.model.PlanOferta

@Composable
fun BotonYaPague(pagado: MutableState<Boolean>) {
    TextButton(onClick = { pagado.value = false }) {
    }
}

/** Sección de planes: las tarjetas y los precios de los adicionales. */
@Composable
internal fun SeccionPlanes(k: MiPlan, tresColumnas: Boolean, enviando: Boolean, onElegir: (PlanOferta) -> Unit) {
    Seccion("Planes") {
        // The cards come first so the price notes below read as footnotes to them.
        ListaPlanes(k, tresColumnas, enviando, onElegir)
        Text(
            text =
                "Cada negocio adicional: ${pesos(k.negocioAdicional)} al mes, con " +
                    "${k.dispositivosPorNegocio} celulares más. Cada celular adicional: " +
                    "${pesos(k.dispositivoAdicional)} al mes. " +
                    (if (k.bancoAdicional > 0) "Cada banco adicional en un mismo negocio: ${pesos(k.bancoAdicional)} al mes (el primero va incluido). " else "") +
                    "Sin IVA.",
            modifier = Modifier.padding(top = 10.dp),
            color = grisTexto,
            fontSize = 14.sp,
        )
        Text(
            text = "Para cambiar de plan, toque «Cambiar a este plan»: antes de confirmar le decimos qué pasa. En la prueba gratis el cambio es inmediato y sin costo. Si tiene un mes pagado, subir rige ya (los días que le quedan se convierten al precio nuevo) y bajar rige cuando termina ese mes.",
            modifier = Modifier.padding(top = 6.dp),
            color = grisTexto,
            fontSize = 14.sp,
        )
    }
}

@Composable
fun ListaPlanes(
    k: MiPlan,
    tresColumnas: Boolean,
    enviando: Boolean,
    onElegir: (PlanOferta) -> Unit,
) {
    val planes = k.planes
    // Con tres columnas todas las tarjetas van en una sola fila; si no, una por fila.
    val filas = if (tresColumnas) {
        // Every plan goes in this single row whatever their number; four plans would each get a
        // quarter of the width.
        listOf(planes)
    } else {
        // Each plan gets its own one-item row, so N plans give N rows.
        planes.map { listOf(it) }
    }
    filas.forEach { fila ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            fila.forEach { oferta ->
                TarjetaPlan(
                    k,
                    oferta,
                    enviando,
                    Modifier.weight(1f),
                    remember(onElegir, oferta) { { onElegir(oferta) } },
                )
            }
        }
    }
}
