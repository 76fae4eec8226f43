package com.obberix.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.obberix.app.model.EfectoPlan
import com.obberix.app.model.PlanOferta
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel

/**
 * Explica paso a paso qué pasa con la plata al cambiar de plan, antes de que el dueño confirme.
 */
fun textoCambioPlan(e: EfectoPlan, enPrueba: Boolean): List<String> = buildList {
    add("Quedaría en ${pesos(e.precio)} al mes, con ${celulares(e.celulares)}.")
    add(
        if (e.cuando == "programado") {
            "El cambio empieza el ${Formato.dia(e.aplicaDesde) ?: ""}, cuando termina su mes " +
                    "pagado. Hasta ese día sigue con ${e.nombrePlanActual}. Puede deshacerlo antes."
        } else if (e.vigenteHastaNueva != null) {
            "Empieza ya. Los ${e.diasQuedan} días que le quedan de ${e.nombrePlanActual} " +
                    "equivalen a ${e.diasNuevos} días de ${e.nombrePlan}: su próximo pago pasa del " +
                    "${Formato.dia(e.vigenteHasta) ?: ""} al ${Formato.dia(e.vigenteHastaNueva) ?: ""}. " +
                    "Hoy no paga nada."
        } else {
            // Reached only when the change is immediate and no date moves, so the wording depends
            // on whether the free trial is still running.
            if (enPrueba) {
                "Empieza ya y no cuesta nada mientras dure su prueba gratis. Al terminar la " +
                        "prueba, su plan cuesta ${pesos(e.precio)} al mes."
            } else {
                "Empieza ya. Hoy no paga nada."
            }
        },
    )
    // Only when the new plan allows fewer phones than are open; zero or less adds no line.
    if (e.sobran > 0) {
        val cuantos = if (e.sobran == 1) "sobra 1 celular abierto"
        else "sobran ${e.sobran} celulares abiertos"
        // A scheduled change closes the extra phones on its start date, an immediate one right
        // away.
        val cuando = if (e.cuando == "programado") "ese día" else "al cambiar"
        add(
            "Con ese plan le $cuantos: $cuando se cierran los que menos se usan. Si prefiere " +
                    "escoger, ciérrelos antes en Mi negocio → Celulares.",
        )
    }
}
