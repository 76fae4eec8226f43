/*
 * Renders the owner's plan screen in Compose and the dialog that confirms a plan change. MiPlanD
 * starts loading the plan and its payments through MainViewModel. ContenidoPlan then shows an
 * error, a loading text or the full detail, depending on viewModel.miPlan and errorPlan. Picking
 * an offer writes it into a MutableState owned by MiPlanD, which then composes DialogoCambioPlan.
 * That dialog first asks the view model to simulate the change with verEfectoPlan, shows the
 * result built by textoCambioPlan, and only then offers cambiarPlan. The same
 * viewModel.enviandoPlan flag switches several buttons to a busy label or disables them while a
 * plan request is in flight.
 */
package com.obberix.app.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.Cobro
import com.obberix.app.model.EfectoPlan
import com.obberix.app.model.MiPlan
import com.obberix.app.model.PlanOferta
import com.obberix.app.model.SolicitudPlan
import com.obberix.app.ui.theme.conectadoSobreOscuro
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixDurazno
import com.obberix.app.ui.theme.obberixDuraznoSuave
import com.obberix.app.ui.theme.obberixLilaSobreFondoClaro
import com.obberix.app.ui.theme.obberixNaranjaTexto
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.ui.theme.obberixNavyProfundo
import com.obberix.app.ui.theme.textoSobreOscuro
import com.obberix.app.util.Formato
import com.obberix.app.util.WhatsApp
import com.obberix.app.viewmodel.MainViewModel
import kotlin.jvm.internal.Ref

// Plan screen entry point: wires back handling, the plan load, the content box and the
// plan-change dialog.
/** Pantalla «Mi plan» del dueño: su plan y su cobro, cómo pagar, los planes, sus pagos y recomendar. */
@Composable
fun MiPlanD(
    viewModel: MainViewModel,
    onCerrar: () -> Unit,
    onRecomendar: () -> Unit,
) {
    // The system back gesture is routed to the caller's onCerrar, so back closes this screen
    // through the same path as the header's back action.
    BackHandler(onBack = onCerrar)
    // LaunchedEffect(Unit) runs once when MiPlanD enters composition, not on every recomposition.
    // Both loads start together, so either one can finish first and the sections show whichever
    // data has arrived.
    LaunchedEffect(Unit) { viewModel.cargarPlan(); viewModel.cargarPagosPlan() }
    val plan = viewModel.miPlan
    // The chosen offer lives in remember, not rememberSaveable, so it survives recomposition but
    // is reset to null if the screen leaves composition or is recreated.
    val seleccion = remember { mutableStateOf<PlanOferta?>(null) }
    // BoxWithConstraints supplies maxWidth, which ContenidoPlan reads as an extension on its scope
    // to choose between the wide and narrow plan layouts.
    BoxWithConstraints(Modifier.fillMaxSize().background(fondoApp)) {
        ContenidoPlan(onCerrar, plan, viewModel, seleccion, onRecomendar)
    }
    // The dialog shows only while a plan offer is selected; a null selection removes it, and
    // onCerrar clears the selection.
    seleccion.value?.let {
        DialogoCambioPlan(
            model = viewModel,
            oferta = it,
            onCerrar = { seleccion.value = null },
        )
    }
}

// Contenido de la pantalla del plan: encabezado y cuerpo desplazable con error, carga o detalle del plan.
@Composable
internal fun BoxWithConstraintsScope.ContenidoPlan(
    onVolver: () -> Unit,
    plan: MiPlan?,
    model: MainViewModel,
    ofertaElegida: MutableState<PlanOferta?>,
    onRecomendar: () -> Unit,
) {
    // The wide layout starts at 840dp. At 900dp all offers share one row; at 600dp each offer gets
    // its own full-width row.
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
            // The content is capped at 900dp and centered by the parent's CenterHorizontally, so
            // it does not stretch across very wide screens.
            Column(Modifier.widthIn(max = 900.dp).fillMaxWidth()) {
                // The error view appears only when no plan has been loaded. If a plan is already
                // present and a reload fails, the plan keeps showing and errorPlan is not
                // displayed.
                if (plan == null && model.errorPlan != null) {
                    Spacer(Modifier.height(16.dp))
                    Text(model.errorPlan!!, color = estadoDesconectado, fontSize = 17.sp)
                    Spacer(Modifier.height(8.dp))
                    // Retrying reloads only the plan; the payment history keeps its own state and
                    // error.
                    BotonGrande("REINTENTAR", color = obberixNavy, onClick = { model.cargarPlan() })
                } else if (plan == null) {
                    Text(
                        "Cargando\u2026",
                        Modifier.padding(top = 16.dp),
                        color = grisTexto,
                        fontSize = 17.sp
                    )
                } else {
                    // This fallback name is the one that goes into the WhatsApp receipt message
                    // when the account or its name is missing.
                    val nombre = model.cuenta?.nombre ?: "un cliente"
                    // Los últimos días, el vencimiento o el aviso de pago en revisión van arriba.
                    plan.cobro?.takeIf { it.recordar }?.let { RecuadroCobro(model, it, null) }
                    Spacer(Modifier.height(16.dp))
                    TarjetaSuPlan(model, plan)
                    SeccionComoPagar(model, plan, nombre)
                    // Choosing an offer only stores it in the shared selection; MiPlanD reacts to
                    // the non-null value by composing the confirmation dialog.
                    SeccionPlanes(plan, anchoAmplio, model.enviandoPlan) { ofertaElegida.value = it }
                    SeccionPagosPlan(model)
                    // The plan's referral code takes priority, and the account's client ID is the
                    // fallback. If both are null, SeccionRecomendar returns without drawing
                    // anything.
                    SeccionRecomendar(plan.codigo ?: model.cuenta?.idCliente)
                    Spacer(Modifier.height(6.dp))
                    BotonSecundario("Ver mis recomendados", onRecomendar)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Digit grouping comes from Formato.pesos; this function only adds the leading currency sign.
 */
internal fun pesos(valor: Long): String = "$" + Formato.pesos(valor)

/**
 * The singular form is used only for exactly 1; any other value, including 0, uses the plural, as
 * in "0 celulares".
 */
internal fun celulares(n: Int): String = if (n == 1) "1 celular" else "$n celulares"

// Estado legible del plan y si conviene destacarlo.
fun estadoPlan(estado: String?, hasta: String?, diasRestantes: Int?): Pair<String, Boolean> {
    // The leading "hasta " is removed so the date can be placed inside other sentences. If
    // Formato.hastaEl returns null, the date part becomes empty.
    val cuando = Formato.hastaEl(hasta)?.removePrefix("hasta ") ?: ""
    // 0 days gets the "last day" wording and 1 gets the singular. Other counts get the plural, for
    // example 5 becomes " (quedan 5 días)". A null count adds nothing.
    val sufijo = when {
        diasRestantes == null -> ""
        diasRestantes == 0 -> " (hoy es el último día)"
        diasRestantes == 1 -> " (queda 1 día)"
        else -> " (quedan $diasRestantes días)"
    }
    // Any count of 3 or less counts as short, but only "pagado" and "prueba" pass this flag on.
    // For example, "pagado" with 2 days gives "Al día hasta <date> (quedan 2 días)." and true.
    val poco = diasRestantes != null && diasRestantes <= 3
    // The Boolean marks text that should be highlighted as a problem. An unknown state returns
    // empty text, and TarjetaSuPlan then skips the notice box entirely.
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

// The TarjetaSuPlan card shows the user's plan, its price, extras,
// pending discounts and any plan change request.
@Composable
fun TarjetaSuPlan(viewModel: MainViewModel, k: MiPlan) {
    // A payment the owner has already reported overrides the state text and is never shown as a
    // problem, whatever the plan state says.
    val (aviso, avisoMal) = if (k.cobro?.yaPague != null) {
        val pagado = k.cobro.yaPague
        // Grace takes priority and adds its end date. Otherwise a day count of 0 or more gives the
        // generic note. A negative count outside grace ends the sentence right after "en el día".
        val nota = when {
            k.cobro.enGracia -> "; sus avisos siguen sonando hasta el " + (Formato.dia(k.cobro.graciaHasta) ?: "")
            k.cobro.diasRestantes >= 0 -> "; sus avisos siguen sonando"
            else -> ""
        }
        ("Recibimos su aviso de pago de " + pesos(pagado.valor) +
            ". ObbeRix lo confirma en el día" + nota + ".") to false
    } else {
        estadoPlan(k.estado, k.hasta, k.diasRestantes)
    }
    // This flag opens the withdrawal confirmation below. It is local to the card, so it resets if
    // the card leaves composition.
    val confirmando = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(obberixNavyProfundo, obberixNavy))).padding(18.dp)
    ) {
        Insignia("★  SU PLAN")
        // Heading semantics let screen-reader users jump straight to the plan name.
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
        // Each extra line appears only when its count is above zero and shows count × unit price,
        // for example "Negocios adicionales: 2 × " followed by the formatted unit price.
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
        // An empty notice, which is what an unknown state produces, skips the whole box including
        // its spacer.
        if (aviso.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = aviso,
                color = when {
                    // The priority is: reported payment, then highlighted problem, then plain. The
                    // background below uses the same order, so text color and fill always match.
                    k.cobro?.yaPague != null -> Color(0xFF0D4A80)
                    avisoMal -> estadoDesconectado
                    else -> Color.White
                },
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(
                        when {
                            k.cobro?.yaPague != null -> Color(0xFFE6F0FA)
                            avisoMal -> Color(0xFFFEE2E2)
                            else -> Color.White.copy(alpha = 0.14f)
                        }
                    ).padding(10.dp)
            )
        }
        // The count picks singular or plural, for example 3 becomes "3 descuentos". The amount
        // shown is k.aPagar, the same figure the payment steps ask the owner to transfer.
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
        // During "prueba" the sentence becomes "Durante la prueba no paga nada; el servicio…".
        // Otherwise it starts with "El servicio…". The split "e"/"E" plus "l servicio" builds both
        // forms.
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
                if (pedido.aplicaDesde != null) {
                    // Ya quedó acordado para una fecha: se le dice qué pasa y cuándo,
                    // y cuántos celulares abiertos estarían de más con la oferta nueva.
                    val ofertaPedida = k.planes.firstOrNull { it.id == k.plan }
                    // Open devices minus the requested device count, minus the extras above the
                    // base of the offer whose id equals the current plan. Example: 7 open, request
                    // for 3, 8 current devices on a base of 5 gives 7 − 3 − 3 = 1. With no
                    // matching offer the base counts as 0.
                    val excedentes = k.celularesAbiertos -
                        pedido.dispositivos - (k.celulares - (ofertaPedida?.dispositivos ?: 0))
                    // Negative results are clamped to 0, so no warning appears when the new plan
                    // allows at least as many devices as are open.
                    val sobridad = maxOf(0, excedentes)
                    // If Formato.dia returns null, the date is left blank and the sentence still
                    // names the new plan.
                    Text(
                        "⏳  El ${Formato.dia(pedido.aplicaDesde) ?: ""} pasa a ${pedido.nombrePlan}",
                        color = obberixNavy, fontSize = 17.sp, fontWeight = FontWeight.Black
                    )
                    // Everything after "+ if" belongs to the if expression, so the whole warning
                    // is appended only when sobridad > 0. For example, 2 gives "sobran 2 celulares
                    // abiertos".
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
                // The undo button only opens the confirmation. It is disabled and relabeled while
                // enviandoPlan is true, so a second request cannot start mid-send.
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
            // The dialog sits inside the solicitud block, so it is composed only while a pending
            // request exists. Confirming closes it before retirarSolicitudPlan is called with an
            // empty callback.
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

private fun leerConfirmacion(
	confirmacion: MutableState<Boolean>,
): Boolean {
	return confirmacion.value
}

private fun ponerConfirmacion(
	confirmacion: MutableState<Boolean>,
	it: Boolean,
): Unit {
	confirmacion.value = it
}

/**
 * Applies the same heading semantics as the inline semantics { heading() } used on the plan
 * titles.
 */
fun marcarTituloSuPlan(it: SemanticsPropertyReceiver) {
	it.heading()
}

fun abrirConfirmacionRetiro(
	confirmacion: MutableState<Boolean>,
): Unit {
	confirmacion.value = true
}

/**
 * The busy text has priority. Otherwise a request with a set date reads as undoing a scheduled
 * change, and one without a date reads as withdrawing a request.
 */
@Composable
fun TextoBotonRetirar(
	model: MainViewModel,
	plan: SolicitudPlan,
	it: RowScope,
) {
	Text(text = if (model.enviandoPlan)
			"Un momento…"
		else
			if (
				plan.aplicaDesde != null
			)
				"Deshacer el cambio"
			else
				"Retirar la solicitud",
		color = estadoDesconectado,
		fontSize = 16.sp,
		fontWeight = FontWeight.Bold,
	)
}

fun cerrarConfirmacionRetiro(
	confirmacion: MutableState<Boolean>,
): Unit {
	confirmacion.value = false
}

/**
 * Uses the same aplicaDesde test as TextoBotonRetirar, so the title matches the button the owner
 * pressed.
 */
@Composable
fun TituloConfirmarRetiro(
	plan: SolicitudPlan,
) {
	Text(text = if (plan.aplicaDesde != null)
			"¿Deshacer el cambio?"
		else
			"¿Retirar su solicitud?"
	)
}

/**
 * A scheduled change is described as staying on the current plan; an undated request is described
 * as withdrawn.
 */
@Composable
fun TextoConfirmarRetiro(
	plan: SolicitudPlan,
	miPlan: MiPlan,
) {
	Text(text = if (plan.aplicaDesde != null)
			("Sigue con " + miPlan.nombrePlan) + "."
		else
			"Su solicitud de cambio de plan se retira.",
		fontSize = 16.sp,
	)
}

/**
 * The dialog flag is cleared before the withdrawal call, so the dialog closes immediately instead
 * of waiting for the result.
 */
@Composable
fun BotonConfirmarRetiro(
	model: MainViewModel,
	confirmacion: MutableState<Boolean>,
) {
	TextButton(onClick = {
			confirmacion.value = false
			model.retirarSolicitudPlan()
		}) {
		Text(text = "Sí, confirmar")
	}
}

@Composable
fun BotonNoRetirar(
	confirmacion: MutableState<Boolean>,
) {
	TextButton(onClick = { confirmacion.value = false }) {
		Text(text = "No")
	}
}

/**
 * RoundedCornerShape(50) is a percentage, so the corners take half the height and the badge
 * becomes a pill whatever its text length.
 */
@Composable
internal fun Insignia(texto: String) {
	Text(
		texto,
		modifier = Modifier
			.clip(RoundedCornerShape(50))
			.background(obberixDurazno)
			.padding(horizontal = 10.dp, vertical = 3.dp),
		color = obberixNavyProfundo,
		fontSize = 13.sp,
		fontWeight = FontWeight.Black,
		letterSpacing = 1.sp,
	)
}

/**
 * Creates a fresh step counter at 1 and passes it to the overload that takes an IntRef. The
 * numbers are therefore recomputed from 1 whenever this wrapper recomposes. A Ref.IntRef is not
 * Compose state, so changing it never triggers recomposition.
 */
@Composable
internal fun SeccionComoPagar(
	viewModel: MainViewModel,
	k: MiPlan,
	nombre: String
) {
	val context = LocalContext.current
	// Step counter shared with the section's content, starting at 1
	val paso = Ref.IntRef()
	paso.element = 1
	Seccion(titulo = "Cómo pagar") {
		SeccionComoPagar(paso, k, viewModel, context, nombre)
	}
}

/**
 * The large variant is disabled and shows a busy label while enviandoPlan is true; the small
 * Pastilla variant has no such check. Both only open the confirmation, and the view model reports
 * its outcome message as a long Toast.
 */
@Composable
fun BotonYaPague(viewModel: MainViewModel, c: Cobro, grande: Boolean = true) {
    val context = LocalContext.current
    var confirmar by remember { mutableStateOf(false) }

    if (grande) BotonGrande(if (viewModel.enviandoPlan) "UN MOMENTO…" else "YA PAGUÉ",
        enabled = !viewModel.enviandoPlan, color = obberixAzulOscuro) { confirmar = true }
    else Pastilla("Ya pagué", obberixAzulOscuro) { confirmar = true }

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
    // The postfix ++ prints the current number and then advances it. Without a cobro the steps are
    // 1, 2, 3; with a cobro the extra "Ya pagué" step makes them 1 to 4.
    Text("${n.element++}. Desde Nequi, Bancolombia u otro banco, transfiera ${pesos(plan.aPagar)} " +
        "por Bre-B a esta llave:", color = textoFuerte, fontSize = 16.sp)
    // Shows the payment key type and the key itself that the owner must type in their bank app.
    FilaId(plan.pago.tipo, plan.pago.llave)
    Text("Al escribirla debe aparecer «${plan.pago.nombre}» (${plan.pago.titular}). " +
        "Pague solo a esta llave: ObbeRix no le pedirá pagar a otra cuenta.",
        color = grisTexto, fontSize = 14.sp)

    // The "Ya pagué" step exists only when there is a charge. Once a payment has been reported, a
    // status line replaces the button so it cannot be reported twice from here.
    val p = plan.cobro
    if (p != null) {
        Spacer(Modifier.height(10.dp))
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
        // Opens a chat with the payment WhatsApp number, prefilled with the owner's name, client
        // ID, amount, plan and key, so ObbeRix can match the receipt.
        WhatsApp.chat(context, plan.pago.whatsapp,
            "Hola ObbeRix, soy $nombre (ID de cliente ${plan.codigo}). Ya pagué " +
            "${pesos(plan.aPagar)} de mi plan ${plan.nombrePlan} por Bre-B a la llave " +
            "${plan.pago.llave}. Le envío el comprobante.")
    }
    // The last step reads n.element without incrementing because nothing follows it.
    Text("${n.element}. ObbeRix registra su pago y su servicio sigue hasta la nueva fecha de corte.",
        modifier = Modifier.padding(top = 8.dp), color = textoFuerte, fontSize = 16.sp)
}

@Composable
fun BotonYaPague(pagado: MutableState<Boolean>) {
    TextButton(onClick = { pagado.value = false }) {
    }
}

/** Sección de planes: las tarjetas y los precios de los adicionales. */
@Composable
internal fun SeccionPlanes(k: MiPlan, tresColumnas: Boolean, enviando: Boolean, onElegir: (PlanOferta) -> Unit) {
    Seccion("Planes") {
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

/**
 * Lays out the offer cards, one row with every offer in the wide layout or one row per offer
 * otherwise. Each card gets an equal weight within its row.
 */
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
        listOf(planes)
    } else {
        planes.map { listOf(it) }
    }
    filas.forEach { fila ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // remember(onElegir, oferta) keeps the same click lambda across recompositions while
            // both keys are unchanged, so each card receives a stable callback.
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

// Card that shows one subscription plan: its name, price, device count and the
// action or status that applies to it.
@Composable
internal fun TarjetaPlan(
    plan: MiPlan,
    oferta: PlanOferta,
    enviando: Boolean,
    modifier: Modifier,
    onElegir: () -> Unit,
) {
    // The card is "current" when its id equals the owner's plan id, and "requested" when the
    // pending change targets this offer.
    val esActual = oferta.id == plan.plan
    val solicitado = plan.solicitud?.plan == oferta.id
    // La tarjeta del plan actual va sobre degradado; las demás, blancas con borde.
    val fondo = if (esActual) {
        // The current-plan card reuses the gradient of TarjetaSuPlan so both read as the same
        // plan.
        Modifier.background(
            Brush.linearGradient(
                listOf(obberixNavyProfundo, obberixNavy),
            ),
        )
    } else {
        Modifier
            .border(1.dp, Color(0xFFE2E9ED), RoundedCornerShape(18.dp))
            .background(Color.White)
    }
    Column(
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .then(fondo)
            .padding(16.dp),
    ) {
        if (esActual) Insignia("★  SU PLAN")

        Text(
            oferta.nombre,
            color = if (esActual) Color.White else obberixNavy,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier
                .then(if (esActual) Modifier.padding(top = 6.dp) else Modifier)
                .semantics { heading() },
        )

        Row(verticalAlignment = androidx.compose.ui.Alignment.Bottom) {
            Text(
                pesos(oferta.precio),
                color = if (esActual) Color.White else obberixAzulOscuro,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                " al mes",
                color = if (esActual) textoSobreOscuro else grisTexto,
                fontSize = 15.sp,
                modifier = Modifier.padding(bottom = 3.dp),
            )
        }
        // Alcance: un negocio y sus celulares.
        Text(
            "1 negocio y ${celulares(oferta.dispositivos)}",
            color = if (esActual) obberixDurazno else obberixNaranjaTexto,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            oferta.para,
            color = if (esActual) textoSobreOscuro else grisTexto,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp),
        )

        // The branches are checked in order: the current plan shows no action even if a request
        // names it, a requested offer shows its status, and every other offer gets the change
        // button, disabled while a send is in progress.
        when {
            // Plan actual: sin acción.
            esActual -> Unit
            // Solicitud de cambio pendiente: programada si ya tiene fecha de aplicación.
            solicitado -> {
                val programado = plan.solicitud?.aplicaDesde != null
                Text(
                    if (programado) "⏳ Programado" else "⏳ Solicitado",
                    color = obberixNaranjaTexto,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            else -> {
                Spacer(Modifier.height(10.dp))
                BotonVentana(
                    "Cambiar a este plan",
                    onClick = onElegir,
                    enabled = !enviando,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Explica paso a paso qué pasa con la plata al cambiar de plan, antes de que el dueño confirme.
 */
fun textoCambioPlan(e: EfectoPlan, enPrueba: Boolean): List<String> = buildList {
    // Always yields two lines, price and timing, and a third one only when devices would be left
    // over. The dialog styles the first line as the headline.
    add("Quedaría en ${pesos(e.precio)} al mes, con ${celulares(e.celulares)}.")
    // "programado" means the change waits for the date. A vigenteHastaNueva value means the change
    // applies now and the paid days are converted; for example, 10 days left equal to 6 days of
    // the new plan move the due date accordingly. Otherwise the change applies now at no cost,
    // with trial wording when enPrueba is true.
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
            if (enPrueba) {
                "Empieza ya y no cuesta nada mientras dure su prueba gratis. Al terminar la " +
                        "prueba, su plan cuesta ${pesos(e.precio)} al mes."
            } else {
                "Empieza ya. Hoy no paga nada."
            }
        },
    )
    // The leftover warning follows the same "programado" test, so it says the devices close either
    // on that day or at the moment of the change.
    if (e.sobran > 0) {
        val cuantos = if (e.sobran == 1) "sobra 1 celular abierto"
        else "sobran ${e.sobran} celulares abiertos"
        val cuando = if (e.cuando == "programado") "ese día" else "al cambiar"
        add(
            "Con ese plan le $cuantos: $cuando se cierran los que menos se usan. Si prefiere " +
                    "escoger, ciérrelos antes en Mi negocio → Celulares.",
        )
    }
}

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
    // A local read-only copy of efecto allows the smart cast to non-null in the branches and click
    // lambdas below.
    val plan = efecto
    // Without a loaded plan the dialog does not appear at all. The remembered state above is still
    // keyed by the offer id.
    val miPlan = model.miPlan ?: return
    var mensajeFinal by remember(oferta.id) { mutableStateOf<String?>(null) }

    // The simulation runs again whenever a different offer is shown, and the efecto and
    // mensajeFinal remembered under the same key start fresh. A null result with no error closes
    // the dialog; a null result with an error leaves efecto null so the error shows without a
    // confirm button.
    LaunchedEffect(oferta.id) {
        model.verEfectoPlan(oferta.id) { resultado ->
            if (resultado == null && model.errorSolicitudPlan == null) {
                // Sin efecto y sin error: se cierra el diálogo.
                onCerrar()
            } else {
                efecto = resultado
            }
        }
    }

    // Tapping outside or pressing back is ignored while a send is running or after success, so the
    // owner must acknowledge the result with ENTENDIDO.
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
                // The success message wins, then the loading text, then the simulated effect. When
                // the simulation failed, none of these branches match and only the error below is
                // shown.
                when {
                    mensajeFinal != null -> Text(
                        "✓ $mensajeFinal",
                        color = textoFuerte,
                        fontSize = 17.sp,
                    )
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
                // Errors are hidden once the change succeeds, so a stale error never sits under
                // the success message.
                if (mensajeFinal == null) {
                    model.errorSolicitudPlan?.let {
                        Text(it, color = estadoDesconectado, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }
        },
        confirmButton = {
            when {
                // After success the only button is ENTENDIDO. Without a simulation result there is
                // no confirm button at all, which forces the effect to be seen before confirming.
                mensajeFinal != null -> TextButton(onClick = onCerrar) {
                    Text("ENTENDIDO", fontWeight = FontWeight.Black)
                }

                // The success wording comes from the simulation captured in plan, not from
                // cambiarPlan's reply. When ok is false the dialog stays as it is.
                plan != null -> TextButton(
                    enabled = !model.enviandoPlan,
                    onClick = {
                        model.cambiarPlan(oferta.id) { ok ->
                            if (ok) {
                                // For "programado" with a date, the message reads "El <day> pasa a
                                // <plan>."; a null date from Formato.dia becomes an empty string.
                                // Any other timing gives "Ya tiene <offer>."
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
                // The cancel button disappears after success and is disabled while the change is
                // being sent.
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
    // Without a loaded plan this window is not shown. The selected offer is local, so this window
    // opens its own DialogoCambioPlan independently of MiPlanD's selection.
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
        // One button per offer. Only the current plan is disabled; an offer with a pending request
        // can still be picked and simulated again.
        miPlan.planes.forEach { oferta ->
            TextButton(
                enabled = oferta.id != miPlan.plan,
                onClick = { ofertaElegida = oferta },
            ) {
                Text(oferta.nombre)
            }
        }
    }

    ofertaElegida?.let { oferta ->
        DialogoCambioPlan(
            model = viewModel,
            oferta = oferta,
            onCerrar = { ofertaElegida = null },
        )
    }
}

// This file holds one part of the plan screen's top-level functions: the recommendation
// section and the small state helpers used by the plan screens.
@Composable
fun SeccionRecomendar(codigo: String?) {
    // Without a referral code there is nothing to show
    if (codigo.isNullOrBlank()) {
        return
    }
    val context = LocalContext.current
    Seccion("Recomiende ObbeRix") {
        // The 50 % discount and the free month for two referrals are fixed text here, while
        // TarjetaSuPlan shows the percentage that comes from the plan.
        Text(
            "Por cada negocio que se registre con su código y pague su primer mes, usted tiene 50\u00a0% de descuento en su siguiente mensualidad. Con dos en el mismo mes, ese mes le sale gratis.",
            color = textoFuerte,
            fontSize = 15.sp
        )
        FilaId("Su código", codigo)
        Spacer(Modifier.height(6.dp))
        // Sharing goes through WhatsApp.recomendar. The copy button puts the message built by
        // WhatsApp.mensajeRecomendar for the same code on the clipboard.
        BotonGrande("RECOMENDAR POR WHATSAPP", color = verdeWhatsApp) {
            WhatsApp.recomendar(context, codigo)
        }
        Spacer(Modifier.height(12.dp))
        BotonSecundario("Copiar el mensaje") {
            copiar(context, WhatsApp.mensajeRecomendar(codigo))
        }
    }
}

private fun ofertaElegida(state: MutableState<PlanOferta?>): PlanOferta? = state.value

private fun setOferta(state: MutableState<PlanOferta?>, oferta: PlanOferta?) {
    state.value = oferta
}

private fun setEfecto(state: MutableState<EfectoPlan?>, plan: EfectoPlan?) {
    state.value = plan
}

private fun setTexto(state: MutableState<String>, s: String) {
    state.value = s
}

/** Pagos del plan: cada periodo pagado con su comprobante en PDF. Sin la función en el servidor no se muestra. */
@Composable
internal fun SeccionPagosPlan(model: MainViewModel) {
    // This return happens before any Seccion is composed, so not even the section title appears.
    if (model.pagosPlanNoDisponible) return
    val context = LocalContext.current
    Seccion("Sus pagos") {
        val pagos = model.pagosPlan
        when {
            // Before the list arrives, a load error replaces the loading text; an empty list gets
            // its own message rather than a blank section.
            pagos == null -> Text(model.errorPagosPlan ?: "Cargando\u2026", color = grisTexto, fontSize = 15.sp)
            pagos.isEmpty() -> Text("Todavía no tiene pagos registrados.", color = grisTexto, fontSize = 15.sp)
            else -> pagos.forEach { p ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.periodo, color = textoFuerte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Text(pesos(p.monto) + (Formato.dia(p.pagadoEn)?.let { " · pagado el $it" } ?: ""),
                            color = grisTexto, fontSize = 14.sp)
                    }
                    // Only the row whose id matches bajandoComprobante shows the busy label. The
                    // other rows keep their normal label and remain tappable.
                    Pastilla(if (model.bajandoComprobante == p.id) "Un momento\u2026" else "Comprobante", obberixAzulOscuro) {
                        // A downloaded file is opened with the PDF MIME type; otherwise the error
                        // text is shown as a long Toast.
                        model.bajarComprobante(p.id) { archivo, error ->
                            if (archivo != null) abrir(context, archivo, "application/pdf")
                            else Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }
}
