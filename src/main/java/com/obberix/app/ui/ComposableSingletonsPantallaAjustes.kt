/*
 * Holds the settings screen's fixed labels and titles as composable lambdas, each created once as
 * a property of a single object so the same instance is reused.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obberix.app.ui.theme.estadoDesconectado

internal object ComposableSingletonsPantallaAjustes {

	//region Singleton Lambdas
	val textoReintentar: @Composable RowScope.() -> Unit = {
		Text(
			text = "Reintentar",
		)
	}
	val textoCerrar: @Composable RowScope.() -> Unit = {
		Text(
			text = "Cerrar",
		)
	}
	val textoCancelar: @Composable RowScope.() -> Unit = {
		Text(
			text = "Cancelar",
		)
	}
	/**
	 * Tinted with estadoDesconectado so the confirming button stands apart from the plain
	 * "Cancelar" label.
	 */
	val textoSiCerrar: @Composable RowScope.() -> Unit = {
		Text(
			text = "Sí, cerrar",
			color = estadoDesconectado,
		)
	}
	val textoCerrarMensaje: @Composable RowScope.() -> Unit = {
		Text(
			text = "Cerrar mensaje",
		)
	}
	/**
	 * Shows the same text as textoCancelar but is a separate lambda instance.
	 */
	val textoCancelarCerrar: @Composable RowScope.() -> Unit = {
		Text(
			text = "Cancelar",
		)
	}
	/**
	 * These have no receiver, so their type is a plain composable function taking nothing.
	 */
	val tituloSimularPagos = @Composable {
		Text(
			text = "Simular pagos",
		)
	}
	val tituloTratamientoDatos = @Composable {
		Text(
			text = "Tratamiento de datos",
		)
	}
	val tituloCerrarSesion = @Composable {
		Text(
			text = "¿Cerrar sesión?",
		)
	}
	//endregion
}
