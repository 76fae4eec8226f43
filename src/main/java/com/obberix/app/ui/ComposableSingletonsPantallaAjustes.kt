package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obberix.app.ui.theme.estadoDesconectado

/**
 * Each label is held once as a val, so every use shares the same lambda instance instead of
 * allocating a new one per recomposition.
 */
internal object ComposableSingletonsPantallaAjustes {

	//region Singleton Lambdas
	val lambdaNeg1597625685: @Composable RowScope.() -> Unit = {
		Text(
			text = "Reintentar",
		)
	}
	val lambdaNeg715166770: @Composable RowScope.() -> Unit = {
		Text(
			text = "Cerrar",
		)
	}
	val lambdaNeg695974330: @Composable RowScope.() -> Unit = {
		Text(
			text = "Cancelar",
		)
	}
	/**
	 * Tinted with estadoDesconectado so the confirming button stands apart from the plain
	 * "Cancelar" label.
	 */
	val lambda271415919: @Composable RowScope.() -> Unit = {
		Text(
			text = "Sí, cerrar",
			color = estadoDesconectado,
		)
	}
	val lambda1287787934: @Composable RowScope.() -> Unit = {
		Text(
			text = "Cerrar mensaje",
		)
	}
	val lambda341063793: @Composable RowScope.() -> Unit = {
		Text(
			text = "Cancelar",
		)
	}
	/**
	 * Without a RowScope receiver, this one and the two below fit slots that take a plain
	 * composable.
	 */
	val lambda1872741855 = @Composable {
		Text(
			text = "Simular pagos",
		)
	}
	val lambda268562773 = @Composable {
		Text(
			text = "Tratamiento de datos",
		)
	}
	val lambda1255145462 = @Composable {
		Text(
			text = "¿Cerrar sesión?",
		)
	}
	//endregion
}
