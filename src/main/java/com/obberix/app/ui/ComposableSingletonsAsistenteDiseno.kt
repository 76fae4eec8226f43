/*
 * Holds fixed, parameterless composable lambdas for the assistant screens: a phone prefix, Nequi
 * pills, step instructions and titles. Each is built once as a @JvmField val on the object, so
 * every caller gets the same lambda instance. None reads state, so each renders identical content
 * every time it is shown.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obberix.app.R
import com.obberix.app.ui.theme.Diseno

object ComposableSingletonsAsistenteDiseno {

	/**
	 * Emits nothing; it fits a ColumnScope slot that must be given content but should stay empty.
	 */
	@kotlin.jvm.JvmField
	internal val contenidoVacioColumna: @Composable ColumnScope.() -> Unit = {
				}

	/**
	 * The +57 prefix is fixed text. Showing another prefix means editing it here.
	 */
	@kotlin.jvm.JvmField
	internal val prefijoPaisText: @Composable () -> Unit = {
							Text(
				text = "+57",
				fontSize = 16.sp,
				fontWeight = FontWeight.Bold,
				color = Sx.gris,
			)
									}

	@kotlin.jvm.JvmField
	internal val pastillaNequiNegocios: @Composable () -> Unit = {
		PastillaAsis("Nequi Negocios", R.drawable.banco_nequi)
	}

	/**
	 * Renders exactly what pastillaNequiNegocios renders, but it is a separate instance, so
	 * editing one leaves the other unchanged.
	 */
	@kotlin.jvm.JvmField
	internal val pastillaNequiNegociosAlt: @Composable () -> Unit = {
					PastillaAsis("Nequi Negocios", R.drawable.banco_nequi)
				}

	/**
	 * Emits two elements in order, the text and then the button. The sentence goes through
	 * conNegritas with ** around Nequi, and Text receives what that call returns.
	 */
	@kotlin.jvm.JvmField
	internal val instruccionAbraNequi: @Composable () -> Unit = {
				Text(
					conNegritas("Abra su app **Nequi** y toque este botón:"),
					fontSize = 16.sp,
					color = Diseno.texto,
					lineHeight = 22.sp,
				)
				BotonAppNequi("App Nequi Negocios", true)
			}

	/**
	 * Its "Luego toque" wording follows on from instruccionAbraNequi, and it uses the same 16 sp
	 * text with 22 sp line height.
	 */
	@kotlin.jvm.JvmField
	internal val luegoToqueQr: @Composable () -> Unit = {
				Text(
					"Luego toque:",
					fontSize = 16.sp,
					color = Diseno.texto,
					lineHeight = 22.sp,
				)
				BotonAppNequi("QR Negocios", icono = IconosC.qr)
			}

	/**
	 * This is the only text in this object set in ExtraBold.
	 */
	@kotlin.jvm.JvmField
	internal val cualPantallaText: @Composable () -> Unit = {
		Text(
			"¿Cuál de estas dos pantallas le sale?",
			fontSize = 16.sp,
			fontWeight = FontWeight.ExtraBold,
			color = Diseno.texto,
			lineHeight = 22.sp,
		)
	}

	@kotlin.jvm.JvmField
	internal val tituloWhatsApp: @Composable () -> Unit = {
		TituloSubC(
			"Le escribimos por WhatsApp",
			"Una persona de ObbeRix, no un robot.",
		)
	}

	@kotlin.jvm.JvmField
	internal val tituloUstedToca: @Composable () -> Unit = {
		TituloSubC(
			"Usted toca su celular",
			"Nosotros le decimos dónde, paso a paso.",
		)
	}

	@kotlin.jvm.JvmField
	internal val pastillaCrearNequi: @Composable () -> Unit = {
		PastillaAsis("Crear Nequi Negocios", R.drawable.banco_nequi)
	}

	@kotlin.jvm.JvmField
	internal val pastillaYaTengoNequi: @Composable () -> Unit = {
		PastillaAsis("Ya tengo Nequi Negocios", R.drawable.banco_nequi)
	}

	@kotlin.jvm.JvmField
	internal val idaVueltaContent: @Composable () -> Unit = {
			IdaVueltaC()
	}

}
