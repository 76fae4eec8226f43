package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.MiPlan
import com.obberix.app.ui.theme.conectadoSobreOscuro
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixDurazno
import com.obberix.app.ui.theme.obberixDuraznoSuave
import com.obberix.app.ui.theme.obberixLilaSobreFondoClaro
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.ui.theme.obberixNavyProfundo
import com.obberix.app.ui.theme.textoSobreOscuro
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel

// The TarjetaSuPlan card shows the user's plan, its price, extras,
// pending discounts and any plan change request.
@Composable
fun TarjetaSuPlan(viewModel: MainViewModel, k: MiPlan) {
    // A payment notice takes priority over the plan status. While k.cobro.yaPague is set, the
    // estadoPlan message is never built, and avisoMal is always false.
    val (aviso, avisoMal) = if (k.cobro?.yaPague != null) {
        val pagado = k.cobro.yaPague
        val nota = when {
            // Grace period goes before the days-remaining check, so a user in grace is told the
            // date the reminders stop. If Formato.dia returns null, the sentence ends with no
            // date.
            k.cobro.enGracia -> "; sus avisos siguen sonando hasta el " + (Formato.dia(k.cobro.graciaHasta) ?: "")
            // Zero days remaining still counts as active, so the reminder note shows on the last
            // day too.
            k.cobro.diasRestantes >= 0 -> "; sus avisos siguen sonando"
            else -> ""
        }
        ("Recibimos su aviso de pago de " + pesos(pagado.valor) +
            ". ObbeRix lo confirma en el día" + nota + ".") to false
    } else {
        estadoPlan(k.estado, k.hasta, k.diasRestantes)
    }
    // Kept across recompositions so the confirmation dialog stays open until the user answers or
    // dismisses it.
    val confirmando = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(obberixNavyProfundo, obberixNavy))).padding(18.dp)
    ) {
        Insignia("★  SU PLAN")
        // Marked as a heading so screen readers can jump straight to the plan name.
        Text(k.nombrePlan, Modifier.padding(top = 6.dp).semantics { heading() },
            color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(pesos(k.precio), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black)
            Text(" al mes", Modifier.padding(bottom = 5.dp), color = textoSobreOscuro, fontSize = 16.sp)
        }
        // Desglose del plan: negocios, celulares y adicionales.
        Text(
            text = (if (k.negocios == 1) "1 negocio" else "${k.negocios} negocios") +
                " con avisos · " + celulares(k.celulares),
            color = obberixDurazno, fontSize = 16.sp, fontWeight = FontWeight.Bold
        )
        // Each extra line appears only when its count is above zero, as quantity × unit price.
        if (k.negociosAdicionales > 0) {
            Text(
                "Negocios adicionales: ${k.negociosAdicionales} × ${pesos(k.negocioAdicional)}",
                color = textoSobreOscuro, fontSize = 15.sp
            )
        }
        if (k.dispositivosAdicionales > 0) {
            Text(
                "Celulares adicionales: ${k.dispositivosAdicionales} × ${pesos(k.dispositivoAdicional)}",
                color = textoSobreOscuro, fontSize = 15.sp
            )
        }
        if (k.bancosAdicionales > 0) {
            Text(
                "Bancos adicionales: ${k.bancosAdicionales} × ${pesos(k.bancoAdicional)}",
                color = textoSobreOscuro, fontSize = 15.sp
            )
        }
        // An empty message from estadoPlan hides the whole box, spacer included.
        if (aviso.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = aviso,
                color = when {
                    // This repeats the payment condition instead of reading avisoMal, because
                    // avisoMal is false for payment notices and the blue style must win over the
                    // red one.
                    k.cobro?.yaPague != null -> Color(0xFF0D4A80)
                    avisoMal -> estadoDesconectado
                    else -> Color.White
                },
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(
                        when {
                            // Keep this order the same as the text colour above, so that the
                            // background and text colours always come from the same branch.
                            k.cobro?.yaPague != null -> Color(0xFFE6F0FA)
                            avisoMal -> Color(0xFFFEE2E2)
                            else -> Color.White.copy(alpha = 0.14f)
                        }
                    ).padding(10.dp)
            )
        }
        // Only positive counts show the discount line. The singular/plural split keeps "1
        // descuento" grammatical.
        if (k.descuentosPendientes > 0) {
            val cantidad = if (k.descuentosPendientes == 1) {
                "1 descuento"
            } else {
                k.descuentosPendientes.toString() + " descuentos"
            }
            Text(
                "Tiene " + cantidad +
                    " del " + k.porcentajeDescuento +
                    "\u00a0% por recomendar ObbeRix. En su próximo pago paga " +
                    pesos(k.aPagar) + ".",
                Modifier.padding(top = 8.dp),
                color = conectadoSobreOscuro,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The trial wording changes only the start of the sentence. "e"/"E" is completed by "l
        // servicio…" in both cases.
        Text(
            "Sin IVA. " + (if (k.estado == "prueba") "Durante la prueba no paga nada; e" else "E") +
                "l servicio va hasta las 11:59 p. m. de su fecha de corte.",
            Modifier.padding(top = 8.dp), color = textoSobreOscuro, fontSize = 14.sp
        )
        // Si ya pidió cambio de plan, se le muestra el pedido y puede deshacerlo.
        k.solicitud?.let { pedido ->
            Spacer(Modifier.height(12.dp))
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(obberixDuraznoSuave).padding(12.dp)
            ) {
                // A set date means the change is already scheduled. Without one, the request is
                // still waiting for review.
                if (pedido.aplicaDesde != null) {
                    // Ya quedó acordado para una fecha: se le dice qué pasa y cuándo,
                    // y cuántos celulares abiertos estarían de más con la oferta nueva.
                    val ofertaPedida = k.planes.firstOrNull { it.id == k.plan }
                    // Celulares that would be left over once the requested plan applies: open
                    // celulares minus the requested plan's count, minus the extras beyond the plan
                    // in the offer list whose id is k.plan. Example: 6 open, 3 requested,
                    // k.celulares 5 and offer 4 gives 6 - 3 - 1 = 2.
                    val excedentes = k.celularesAbiertos -
                        pedido.dispositivos - (k.celulares - (ofertaPedida?.dispositivos ?: 0))
                    // A negative count means there is room to spare, so it is clamped to 0 and no
                    // closing notice is shown.
                    val sobridad = maxOf(0, excedentes)
                    Text(
                        "⏳  El ${Formato.dia(pedido.aplicaDesde) ?: ""} pasa a ${pedido.nombrePlan}",
                        color = obberixNavy, fontSize = 17.sp, fontWeight = FontWeight.Black
                    )
                    Text(
                        pesos(pedido.precio) + " al mes más lo adicional. Hasta ese día sigue con " +
                            k.nombrePlan + "." + if (sobridad > 0) " Ese día " +
                            (if (sobridad == 1) "sobra 1 celular abierto" else "sobran $sobridad celulares abiertos") +
                            ": se cierran los que menos se usan, o ciérrelos antes en " +
                            "Mi negocio → Celulares." else "",
                        color = textoFuerte, fontSize = 15.sp, modifier = Modifier.padding(top = 2.dp)
                    )
                } else {
                    Text(
                        "⏳  Pidió cambiar a ${pedido.nombrePlan}",
                        color = obberixNavy, fontSize = 17.sp, fontWeight = FontWeight.Black
                    )
                    Text(
                        pesos(pedido.precio) + " al mes, " + celulares(pedido.dispositivos) +
                            ". ObbeRix lo revisa y se lo aplica.",
                        color = textoFuerte, fontSize = 15.sp, modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // Disabled while a plan request is being sent, so repeated taps don't start a
                // second undo.
                TextButton(
                    onClick = { confirmando.value = true },
                    modifier = Modifier.minimumInteractiveComponentSize(),
                    enabled = !viewModel.enviandoPlan
                ) {
                    Text(
                        if (viewModel.enviandoPlan) "Enviando\u2026" else "Deshacer",
                        color = obberixLilaSobreFondoClaro, fontWeight = FontWeight.ExtraBold
                    )
                }
            }
            if (confirmando.value) {
                AlertDialog(
                    onDismissRequest = { confirmando.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmando.value = false
                            viewModel.retirarSolicitudPlan { }
                        }) { Text("Sí, quitar") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmando.value = false }) { Text("No") }
                    },
                    title = { Text("\u00bfQuitar su pedido de plan?") },
                    text = {
                        Text(
                            "Sigue con ${k.nombrePlan} y ObbeRix deja de apartarle el " +
                                pesos(pedido.precio) + " del mes que viene. No pierde nada."
                        )
                    },
                    containerColor = Color.White
                )
            }
        }
    }
}
