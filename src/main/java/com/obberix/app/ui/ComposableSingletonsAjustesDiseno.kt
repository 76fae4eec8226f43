/*
 * Holds fixed composable lambdas for the settings screen, each created once when the object is
 * first used and then reused as the same instance. The receiver type decides where each can be
 * called: RowScope ones only inside a row scope, the ColumnScope one only inside a column.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno

/**
 * Lambdas composables estáticas de la pantalla de ajustes (encabezado y diálogo de
 * tratamiento de datos), creadas una sola vez.
 */
internal object ComposableSingletonsAjustesDiseno {

    /**
     * Having no receiver, it fits any plain composable slot, such as a dialog title.
     */
    val tituloTratamientoDatos: @Composable () -> Unit = {
                Text(
                    text = "Tratamiento de datos",
                )
    }

    /**
     * The RowScope receiver suits slots like button content.
     */
    val textoCerrar: @Composable RowScope.() -> Unit = {
                Text(text = "Cerrar")
    }

    val textoReintentar: @Composable RowScope.() -> Unit = {
                Text(text = "Reintentar")
    }

    /**
     * fillMaxWidth makes centered alignment visible, since otherwise the text would be only as
     * wide as its content; the bottom padding separates it from what follows.
     */
    val textoAjustesDeEsteCelular: @Composable ColumnScope.() -> Unit = {
                Text(
                    text = "Estos ajustes son de este celular",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            bottom = 4.dp
                        ),
                    color = Diseno.sobreNavy,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
    }
}
