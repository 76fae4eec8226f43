package com.obberix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.Cobro
import com.obberix.app.model.MiPlan
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.util.WhatsApp
import com.obberix.app.viewmodel.MainViewModel
import kotlin.jvm.internal.Ref

@Composable
fun BotonYaPague(viewModel: MainViewModel, c: Cobro, grande: Boolean = true) {
    // The context is taken during composition so the result callback can show its Toast later.
    val context = LocalContext.current
    var confirmar by remember { mutableStateOf(false) }

    // While a notice is being sent, the large button is disabled and its label changes, which
    // blocks repeat taps. The small pill has no such guard.
    if (grande) BotonGrande(if (viewModel.enviandoPlan) "UN MOMENTO…" else "YA PAGUÉ",
        enabled = !viewModel.enviandoPlan, color = obberixAzulOscuro) { confirmar = true }
    else Pastilla("Ya pagué", obberixAzulOscuro) { confirmar = true }

    // Tapping either button only opens this dialog. yaPague runs only after the user confirms, and
    // the dialog closes before the call.
    if (confirmar) {
        AlertDialog(
            onDismissRequest = { confirmar = false },
            confirmButton = { TextButton(onClick = {
                confirmar = false
                viewModel.yaPague { msg -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
            }) { Text("Sí, ya pagué", fontWeight = FontWeight.Bold) } },
            dismissButton = { TextButton(onClick = { confirmar = false }) { Text("Cancelar") } },
            title = { Text("¿Ya pagó?", fontWeight = FontWeight.Bold) },
            text = { Text("Confirme que ya transfirió ${pesos(c.valor)} a la llave Bre-B " +
                "${c.llave} de ObbeRix. Le avisamos a ObbeRix para que lo confirme; " +
                "mientras tanto sus avisos no se cortan.", fontSize = 17.sp) },
            containerColor = Color.White,
        )
    }
}

// n lleva la numeración de los pasos mostrados.
@Composable
internal fun SeccionComoPagar(n: Ref.IntRef, plan: MiPlan, model: MainViewModel,
                             context: android.content.Context, nombre: String) {
    // The post-increment prints the current number and advances the shared counter, so the steps
    // stay consecutive across sections that share n.
    Text("${n.element++}. Desde Nequi, Bancolombia u otro banco, transfiera ${pesos(plan.aPagar)} " +
        "por Bre-B a esta llave:", color = textoFuerte, fontSize = 16.sp)
    FilaId(plan.pago.tipo, plan.pago.llave)
    Text("Al escribirla debe aparecer «${plan.pago.nombre}» (${plan.pago.titular}). " +
        "Pague solo a esta llave: ObbeRix no le pedirá pagar a otra cuenta.",
        color = grisTexto, fontSize = 14.sp)

    val p = plan.cobro
    // With no pending charge, the "Ya pagué" step is skipped and the steps after it take the next
    // numbers.
    if (p != null) {
        Spacer(Modifier.height(10.dp))
        // Once a payment notice exists, the step becomes a status line and the button is no longer
        // offered, so the same charge is not reported twice from here.
        if (p.yaPague != null) {
            Text("${n.element++}. Ya nos avisó que pagó: ObbeRix lo está confirmando.",
                color = obberixNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        } else {
            Text("${n.element++}. Cuando haya pagado, toque «Ya pagué»: le avisamos a ObbeRix y sus " +
                "avisos no se cortan mientras lo confirma.", color = textoFuerte, fontSize = 16.sp)
            Spacer(Modifier.height(6.dp))
            BotonYaPague(model, p, grande = false)
        }
    }

    Spacer(Modifier.height(10.dp))
    Text("${n.element++}. Si quiere, envíe el pantallazo del comprobante por WhatsApp:",
        color = textoFuerte, fontSize = 16.sp)
    Spacer(Modifier.height(6.dp))
    BotonGrande("ENVIAR COMPROBANTE POR WHATSAPP", color = verdeWhatsApp) {
        WhatsApp.chat(context, plan.pago.whatsapp,
            "Hola ObbeRix, soy $nombre (ID de cliente ${plan.codigo}). Ya pagué " +
            "${pesos(plan.aPagar)} de mi plan ${plan.nombrePlan} por Bre-B a la llave " +
            "${plan.pago.llave}. Le envío el comprobante.")
    }
    // The last step reads n.element without incrementing, so the count stays on this step's number
    // for anything the caller shows afterwards.
    Text("${n.element}. ObbeRix registra su pago y su servicio sigue hasta la nueva fecha de corte.",
        modifier = Modifier.padding(top = 8.dp), color = textoFuerte, fontSize = 16.sp)
}
