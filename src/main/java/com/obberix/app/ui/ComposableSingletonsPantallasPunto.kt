/*
 * Holds fixed composable lambdas for the payment screens. One is a lazy-list item that draws
 * AvisoSuspendido. The others are text blocks: an instruction to tap a payment, a search hint, an
 * example observation and a delete-observation label. Each lambda is a val in an object, so every
 * caller gets the same instance instead of a new lambda on each composition.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.textoSobreOscuro

object ComposableSingletonsPantallasPunto {
    /**
     * The LazyItemScope receiver means this can only be used as the content of a lazy list item.
     */
    internal val itemAvisoSuspendido: @Composable LazyItemScope.() -> Unit = {
        AvisoSuspendido()
    }

    internal val textoToqueUnPago: @Composable () -> Unit = {
        Text(
            text = "Toque un pago para ver el detalle y escribir una observación.",
            color = textoSobreOscuro,
            fontSize = 14.sp
        )
    }

    /**
     * No color is set here, so the text takes the color of the content around it.
     */
    internal val textoBuscarPago: @Composable () -> Unit = {
        Text(
            text = "Buscar por nombre o valor",
            fontSize = 16.sp
        )
    }

    internal val textoEjemploObservacion: @Composable () -> Unit = {
        Text(
            text = "Ej.: Abono deuda de leche anterior",
            fontSize = 16.sp
        )
    }

    /**
     * The RowScope receiver fits Row-based slots such as button content; the bold
     * estadoDesconectado color marks the delete action.
     */
    internal val textoBorrarObservacion: @Composable RowScope.() -> Unit = {
        Text(
            text = "Borrar observación",
            color = estadoDesconectado,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
