package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.MiPlan
import com.obberix.app.model.SolicitudPlan
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixDurazno
import com.obberix.app.ui.theme.obberixNavyProfundo
import com.obberix.app.viewmodel.MainViewModel
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

private fun TarjetaSuPlan_lambda_17(
	confirmacion: MutableState<Boolean>,
): Boolean {
	return confirmacion.value
}

private fun TarjetaSuPlan_lambda_18(
	confirmacion: MutableState<Boolean>,
	it: Boolean,
): Unit {
	confirmacion.value = it
}

fun TarjetaSuPlan_lambda_38_20_19(it: SemanticsPropertyReceiver) {
	it.heading()
}

/**
 * Opens the confirmation dialog; the confirm and dismiss buttons both reset this flag to false.
 */
fun TarjetaSuPlan_lambda_38_37_26_24_23(
	confirmacion: MutableState<Boolean>,
): Unit {
	confirmacion.value = true
}

@Composable
fun TarjetaSuPlan_lambda_38_37_26_25(
	model: MainViewModel,
	plan: SolicitudPlan,
	it: RowScope,
) {
	// While a plan request is in flight the label reads "Un momento…"; otherwise the wording
	// depends on whether the change already has a start date.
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

fun TarjetaSuPlan_lambda_38_37_28_27(
	confirmacion: MutableState<Boolean>,
): Unit {
	confirmacion.value = false
}

@Composable
fun TarjetaSuPlan_lambda_38_37_35(
	plan: SolicitudPlan,
) {
	Text(text = if (plan.aplicaDesde != null)
			"¿Deshacer el cambio?"
		else
			"¿Retirar su solicitud?"
	)
}

@Composable
fun TarjetaSuPlan_lambda_38_37_36(
	plan: SolicitudPlan,
	miPlan: MiPlan,
) {
	// When a start date is set, the message names the plan the user keeps; otherwise it confirms
	// the request is withdrawn.
	Text(text = if (plan.aplicaDesde != null)
			("Sigue con " + miPlan.nombrePlan) + "."
		else
			"Su solicitud de cambio de plan se retira.",
		fontSize = 16.sp,
	)
}

@Composable
fun TarjetaSuPlan_lambda_38_37_31(
	model: MainViewModel,
	confirmacion: MutableState<Boolean>,
) {
	// The dialog flag is cleared before the withdrawal call, so the dialog closes even while the
	// request is still being sent.
	TextButton(onClick = {
			confirmacion.value = false
			model.retirarSolicitudPlan()
		}) {
		Text(text = "Sí, confirmar")
	}
}

@Composable
fun TarjetaSuPlan_lambda_38_37_34(
	confirmacion: MutableState<Boolean>,
) {
	// Dismissing only clears the flag; the plan request is left untouched.
	TextButton(onClick = { confirmacion.value = false }) {
		Text(text = "No")
	}
}

@Composable
internal fun Insignia(texto: String) {
	// A 50 percent corner radius on both corners makes a pill shape whatever the text length.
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

@Composable
internal fun SeccionComoPagar(
	viewModel: MainViewModel,
	k: MiPlan,
	nombre: String
) {
	val context = LocalContext.current
	// Step counter shared with the section's content, starting at 1
	val paso = Ref.IntRef()
	// Set explicitly so numbering always begins at 1 on each composition of this section.
	paso.element = 1
	Seccion(titulo = "Cómo pagar") {
		SeccionComoPagar(paso, k, viewModel, context, nombre)
	}
}
