package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.Recomendado
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Distribucion
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel
import kotlin.math.max
import kotlin.math.min

@Composable
internal fun ListaRecomendadosRc(model: MainViewModel, list: List<Recomendado>, todos: Boolean, onTodos: () -> Unit, onRecordar: (String) -> Unit) {
    // Counts each key of ESTADOS_RC; items whose estado is not a key are neither counted nor
    // listed below. The getValue calls throw if ESTADOS_RC lacks any of the keys they read.
    val conteo = ESTADOS_RC.keys.associateWith { k -> list.count { it.estado == k } }
    val partes = ArrayList<String>()
    conteo.getValue("prueba").let { if (it > 0) partes.add("$it en prueba") }
    conteo.getValue("pago").let { if (it > 0) partes.add("$it ${if (it > 1) "ya pagaron" else "ya pagó"}") }
    conteo.getValue("no").let { if (it > 0) partes.add("$it ${if (it > 1) "no siguieron" else "no siguió"}") }
    // Joins the parts in Spanish style, for example ["2 en prueba", "1 ya pagó", "3 no siguieron"]
    // becomes "2 en prueba, 1 ya pagó y 3 no siguieron". One part stays as is, and no parts give
    // an empty string.
    val resumen = when {
        partes.size <= 1 -> partes.joinToString("")
        else -> partes.dropLast(1).joinToString(", ") + " y " + partes.last()
    }
    val mi = model.miPlan
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Diseno.navy).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The business count here is list.size, so it includes every item, not only those in a
        // known state.
        Text("Ha recomendado ${if (list.size == 1) "1 negocio" else "${list.size} negocios"}: $resumen.", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black, lineHeight = 22.sp)
        if (mi != null && mi.descuentosPendientes > 0 && mi.valorDescuento > 0) {
            // Se aplican como máximo dos descuentos; el valor no baja de cero.
            val descCant = min(mi.descuentosPendientes, 2)
            // Example: precio 40000, valorDescuento 20000 and 3 pending gives descCant 2 and 40000
            // - 40000 = 0; the max keeps any larger discount from going negative.
            val proximo = max(0L, mi.precio - descCant * mi.valorDescuento)
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(IconosD.chuloGrueso, null, Modifier.size(16.dp), tint = Color(0xFF86EFAC))
                // The label uses the full pending count, not the capped descCant, so with 3
                // pending it says "3 descuentos" while only 2 are subtracted above.
                val cant = if (mi.descuentosPendientes == 1) "1 descuento" else "${mi.descuentosPendientes} descuentos"
                // Según la distribución se muestra o no el valor en $.
                val texto = if (Distribucion.muestraCobro) "Su próximo mes: $${Formato.pesos(proximo)} (con $cant del 50 %)" else "Su próximo mes tiene $cant del 50 %"
                Text(texto, color = Color(0xFFBBF7D0), fontSize = 15.sp, lineHeight = 21.sp)
            }
        }
    }
    // En el orden de los estados; sin "todos" solo se muestran los primeros 5 en total.
    val ordenados = ESTADOS_RC.keys.flatMap { k -> list.filter { it.estado == k } }
    // The cap applies after sorting by state, so 4 in trial and 3 paid show all 4 trial cards and
    // only the first paid one.
    val visibles = if (todos) ordenados else ordenados.take(5)
    // Iterates in the map's order so the groups appear in the same order used to build
    // `ordenados`; states with no visible items get no header.
    for ((clave, rc) in ESTADOS_RC) {
        val mostrados = visibles.filter { it.estado == clave }
        if (mostrados.isEmpty()) continue
        Row(
            Modifier.padding(top = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(9.dp).clip(CircleShape).background(rc.color))
            // Singular or plural title and the badge use the full count for the state, which can
            // exceed the number of cards shown when the list is capped.
            Text(if (conteo.getValue(clave) > 1) rc.titulos else rc.titulo1, color = rc.tinta, fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
            CuentaRc(conteo.getValue(clave), rc.color)
        }
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            mostrados.forEach { r ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .sombraD(4.dp, RoundedCornerShape(18.dp), alpha = 0.08f)
                        .clip(RoundedCornerShape(18.dp))
                        .background(Color.White)
                        .drawBehind { drawRect(rc.color, size = Size(4.dp.toPx(), size.height)) }
                        .padding(start = 18.dp, top = 14.dp, end = 14.dp, bottom = 14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.size(40.dp).clip(CircleShape).background(rc.color), contentAlignment = Alignment.Center) {
                            Icon(rc.icono, null, Modifier.size(22.dp), tint = Color.White)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(r.negocio, color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Black)
                            // The registration line appears only when registradoEn is not null.
                            r.registradoEn?.let {
                                Text("Se registró el ${fechaRegistroRc(it)}", color = gris2C, fontSize = 15.sp)
                            }
                            Text(estadoTexto(r), color = rc.tinta, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp)
                        }
                    }
                    // "En prueba": botón para recordarle por WhatsApp.
                    if (clave == "prueba") {
                        // The 52 dp start padding equals the 40 dp icon circle plus the 12 dp row
                        // spacing, aligning the button with the text column. The 44 dp minimum
                        // height keeps it an adequate touch target.
                        Row(
                            Modifier
                                .padding(start = 52.dp, top = 10.dp)
                                .heightIn(min = 44.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .border(2.dp, VerdeRc, RoundedCornerShape(12.dp))
                                .clickable(role = Role.Button) { onRecordar(r.negocio) }
                                .padding(horizontal = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(IconosD.whatsapp, null, Modifier.size(18.dp), tint = VerdeRc)
                            Text("Recordarle por WhatsApp", color = VerdeRc, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }
    }
    if (list.size > 5) BotonBlancoAsis(if (todos) "Ver menos" else "Ver todos (${list.size})", color = Diseno.navy, onClick = onTodos)
}
