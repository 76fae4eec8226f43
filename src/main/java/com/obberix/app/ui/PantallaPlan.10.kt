package com.obberix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.EfectoPlan
import com.obberix.app.model.PlanOferta
import com.obberix.app.util.WhatsApp

// This file holds one part of the plan screen's top-level functions: the recommendation
// section and the small state helpers used by the plan screens.
@Composable
fun SeccionRecomendar(codigo: String?) {
    // Without a referral code there is nothing to show
    if (codigo.isNullOrBlank()) {
        // Returning early from a composable emits nothing, so a null or blank code leaves no empty
        // section on screen.
        return
    }
    val context = LocalContext.current
    Seccion("Recomiende ObbeRix") {
        Text(
            "Por cada negocio que se registre con su código y pague su primer mes, usted tiene 50\u00a0% de descuento en su siguiente mensualidad. Con dos en el mismo mes, ese mes le sale gratis.",
            color = textoFuerte,
            fontSize = 15.sp
        )
        FilaId("Su código", codigo)
        Spacer(Modifier.height(6.dp))
        BotonGrande("RECOMENDAR POR WHATSAPP", color = verdeWhatsApp) {
            // Both the share action and the copy action build from the same code, so the shared
            // text and the copied text stay in step.
            WhatsApp.recomendar(context, codigo)
        }
        Spacer(Modifier.height(12.dp))
        BotonSecundario("Copiar el mensaje") {
            copiar(context, WhatsApp.mensajeRecomendar(codigo))
        }
    }
}

/**
 * Reading state.value inside a composable subscribes it, so callers recompose when the chosen
 * offer changes.
 */
private fun ofertaElegida(state: MutableState<PlanOferta?>): PlanOferta? = state.value

/**
 * Writing the value triggers recomposition of every reader; null clears the selection.
 */
private fun setOferta(state: MutableState<PlanOferta?>, oferta: PlanOferta?) {
    state.value = oferta
}

private fun setEfecto(state: MutableState<EfectoPlan?>, plan: EfectoPlan?) {
    state.value = plan
}

private fun setTexto(state: MutableState<String>, s: String) {
    state.value = s
}
