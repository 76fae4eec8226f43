package com.obberix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.EfectoPlan
import com.obberix.app.model.PlanOferta
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel

/**
 * La confirmación de cambio de plan, mostrando exactamente qué pasa con la plata antes de decir sí.
 */
@Composable
fun DialogoCambioPlan(
    model: MainViewModel,
    oferta: PlanOferta,
    onCerrar: () -> Unit,
) {
    // La simulación llega asíncrona. Mientras no exista, no se muestra el botón
    // de confirmar: primero se muestra el efecto, después se confirma.
    var efecto by remember(oferta.id) { mutableStateOf<EfectoPlan?>(null) }
    val plan = efecto
    // Without a current plan neither dialog can say whether the account is on trial, so nothing is
    // drawn.
    val miPlan = model.miPlan ?: return
    // Keyed on the offer id, so picking a different offer starts with no success message carried
    // over from the previous one.
    var mensajeFinal by remember(oferta.id) { mutableStateOf<String?>(null) }

    // The effect is fetched once per offer id, not on every recomposition.
    LaunchedEffect(oferta.id) {
        model.verEfectoPlan(oferta.id) { resultado ->
            if (resultado == null && model.errorSolicitudPlan == null) {
                // Sin efecto y sin error: se cierra el diálogo.
                onCerrar()
            } else {
                // A null result here means an error was recorded; efecto stays null and the error
                // is shown by the summary instead of closing.
                efecto = resultado
            }
        }
    }

    // Tapping outside or pressing back does nothing while a change is being sent or after the
    // success message is shown, so the outcome can't be dismissed unseen; only the buttons close
    // it then.
    AlertDialog(
        onDismissRequest = {
            if (mensajeFinal == null && !model.enviandoPlan) onCerrar()
        },
        containerColor = Color.White,
        shape = RoundedCornerShape(18.dp),
        title = {
            Text(
                "Cambiar a ${oferta.nombre}",
                fontWeight = FontWeight.Black,
                color = obberixNavy,
                fontSize = 22.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column {
                when {
                    mensajeFinal != null -> Text(
                        "✓ $mensajeFinal",
                        color = textoFuerte,
                        fontSize = 17.sp,
                    )
                    // The loading text shows only while there is neither a simulation nor an
                    // error; if the simulation fails, the error below replaces it instead of a
                    // spinner that never ends.
                    plan == null && model.errorSolicitudPlan == null -> Text(
                        "Revisando qué pasaría…",
                        color = grisTexto,
                        fontSize = 16.sp,
                    )
                    plan != null -> textoCambioPlan(
                        plan,
                        enPrueba = miPlan.estado == "prueba",
                    ).forEachIndexed { i, linea ->
                        Text(
                            linea,
                            color = if (i == 0) obberixNavy else textoFuerte,
                            fontSize = if (i == 0) 17.sp else 16.sp,
                            fontWeight = if (i == 0) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.padding(top = if (i == 0) 0.dp else 8.dp),
                        )
                    }
                }
                // Once the change has succeeded, any earlier simulation error is hidden so it
                // can't contradict the confirmation.
                if (mensajeFinal == null) {
                    model.errorSolicitudPlan?.let {
                        Text(it, color = estadoDesconectado, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }
        },
        confirmButton = {
            when {
                mensajeFinal != null -> TextButton(onClick = onCerrar) {
                    Text("ENTENDIDO", fontWeight = FontWeight.Black)
                }

                // With no simulation there is no confirm button at all, so a change can't be sent
                // before its effect has been shown.
                plan != null -> TextButton(
                    enabled = !model.enviandoPlan,
                    onClick = {
                        model.cambiarPlan(oferta.id) { ok ->
                            if (ok) {
                                // The message uses the simulation captured when the button was
                                // tapped: a "programado" change names the start day and target
                                // plan, anything else is treated as immediate.
                                mensajeFinal = when (plan.cuando) {
                                    "programado" -> "El ${Formato.dia(plan.aplicaDesde).orEmpty()} pasa a ${plan.nombrePlan}."
                                    else -> "Ya tiene ${oferta.nombre}."
                                }
                            }
                        }
                    },
                ) {
                    Text(
                        if (model.enviandoPlan) "UN MOMENTO…" else "SÍ, CAMBIAR",
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        },
        dismissButton = {
            if (mensajeFinal == null) {
                // Cancel is disabled during sending, matching the blocked outside dismissal, and
                // disappears after success, leaving only ENTENDIDO.
                TextButton(
                    enabled = !model.enviandoPlan,
                    onClick = onCerrar,
                    content = { Text("CANCELAR") },
                )
            }
        },
    )
}

@Composable
fun VentanaPlanes(viewModel: MainViewModel, onCerrar: () -> Unit) {
    val miPlan = viewModel.miPlan ?: return
    var ofertaElegida by remember { mutableStateOf<PlanOferta?>(null) }
    VentanaFormulario(
        titulo = "Cambiar de plan",
        onCerrar = onCerrar,
        botones = {
            TextButton(onClick = onCerrar) {
                Text("CERRAR", fontWeight = FontWeight.Black)
            }
        },
    ) {
        // The current plan's offer stays listed but disabled, since changing to it would do
        // nothing.
        miPlan.planes.forEach { oferta ->
            TextButton(
                enabled = oferta.id != miPlan.plan,
                onClick = { ofertaElegida = oferta },
            ) {
                Text(oferta.nombre)
            }
        }
    }

    // The dialog lives outside the form window and closes by clearing the chosen offer, which
    // returns to the list.
    ofertaElegida?.let { oferta ->
        DialogoCambioPlan(
            model = viewModel,
            oferta = oferta,
            onCerrar = { ofertaElegida = null },
        )
    }
}
