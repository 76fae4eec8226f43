package com.obberix.app.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.MiPlan
import com.obberix.app.model.PlanOferta
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel

// Contenido de la pantalla del plan: encabezado y cuerpo desplazable con error, carga o detalle del plan.
@Composable
internal fun BoxWithConstraintsScope.ContenidoPlan(
    onVolver: () -> Unit,
    plan: MiPlan?,
    model: MainViewModel,
    ofertaElegida: MutableState<PlanOferta?>
) {
    // From 840 dp of available width, the plan list gets the wide layout.
    val anchoAmplio = maxWidth >= 840.dp
    Column(Modifier.fillMaxSize()) {
        Encabezado("Mi plan", "tengo una pregunta sobre mi plan", onVolver = onVolver)
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Caps the content at 900 dp and keeps it centred on large screens.
            Column(Modifier.widthIn(max = 900.dp).fillMaxWidth()) {
                // The error shows only while no plan is loaded. Once a plan exists, a later load
                // error leaves the loaded plan on screen.
                if (plan == null && model.errorPlan != null) {
                    Spacer(Modifier.height(16.dp))
                    Text(model.errorPlan!!, color = estadoDesconectado, fontSize = 17.sp)
                    Spacer(Modifier.height(8.dp))
                    BotonGrande("REINTENTAR", color = obberixNavy, onClick = { model.cargarPlan() })
                } else if (plan == null) {
                    Text(
                        "Cargando\u2026",
                        Modifier.padding(top = 16.dp),
                        color = grisTexto,
                        fontSize = 17.sp
                    )
                } else {
                    // Falls back to "un cliente" when there is no account or it has no name.
                    val nombre = model.cuenta?.nombre ?: "un cliente"
                    Spacer(Modifier.height(16.dp))
                    TarjetaSuPlan(model, plan)
                    SeccionComoPagar(model, plan, nombre)
                    // Choosing an offer only stores it in ofertaElegida. Whatever acts on that
                    // state runs outside this content.
                    SeccionPlanes(plan, anchoAmplio, model.enviandoPlan) { ofertaElegida.value = it }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

internal fun pesos(valor: Long): String = "$" + Formato.pesos(valor)

/**
 * Example: 1 gives "1 celular", while 0 and 2 give "0 celulares" and "2 celulares".
 */
internal fun celulares(n: Int): String = if (n == 1) "1 celular" else "$n celulares"

// Estado legible del plan y si conviene destacarlo.
fun estadoPlan(estado: String?, hasta: String?, diasRestantes: Int?): Pair<String, Boolean> {
    // Drops a leading "hasta " from the formatted date so the messages below can supply their own
    // wording ("hasta", "terminó", "venció"). An unformattable or null date becomes an empty
    // string, which leaves text such as "Al día hasta ." in place.
    val cuando = Formato.hastaEl(hasta)?.removePrefix("hasta ") ?: ""
    val sufijo = when {
        diasRestantes == null -> ""
        diasRestantes == 0 -> " (hoy es el último día)"
        diasRestantes == 1 -> " (queda 1 día)"
        else -> " (quedan $diasRestantes días)"
    }
    // Highlight rule for "pagado" and "prueba": three days or fewer left, including zero. A null
    // count is never highlighted.
    val poco = diasRestantes != null && diasRestantes <= 3
    // An unrecognised or null state yields an empty, non-highlighted message.
    return when (estado) {
        "sin_vencimiento" -> "Su servicio no tiene fecha de vencimiento." to false
        "pagado" -> "Al día hasta $cuando$sufijo." to poco
        "prueba" -> "Prueba gratis hasta $cuando$sufijo." to poco
        "cortesia" -> "Servicio activo hasta $cuando." to false
        "prueba_finalizada" -> "Su prueba gratis terminó $cuando. Pague para volver a recibir los avisos." to true
        "vencido" -> "Su servicio venció $cuando. Pague para volver a recibir los avisos." to true
        "suspendido" -> "Su servicio está suspendido. Escríbanos por WhatsApp." to true
        "pendiente" -> "Su prueba gratis de 15 días empieza cuando ObbeRix apruebe su primer negocio." to false
        else -> "" to false
    }
}
