/*
 * Builds the body of the A8 code window: the code in large, black-weight, centered, widely spaced
 * text, then a full-width filled Listo button that runs accion. ContenidoCodigoA8 fits where a
 * column content callback taking a ColumnScope, a Composer and change flags is expected. Its
 * invoke forwards everything to mostrarCodigoA8, which runs CodigoA8 inside that same column with
 * the composer it received.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import com.obberix.app.viewmodel.MainViewModel

/**
 * Holds the values the window needs until it is invoked; codigo is the text shown and accion the
 * button's click handler.
 */
class ContenidoCodigoA8(
    private val codigo: String,
    private val estado: MutableState<*>,
    private val viewModel: MainViewModel,
    private val estadoSecundario: MutableState<*>,
    private val accion: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        // Runs on each invocation, passing the stored values along with this column scope and
        // composer.
        mostrarCodigoA8(codigo, estado, viewModel, estadoSecundario, accion, columnScope, composer, changed)
    }
}

/** Lo que muestra la ventana del código (A8): el código grande, para dictarlo, y el botón para cerrarla. */
private val CodigoA8: @Composable ColumnScope.(String, () -> Unit) -> Unit = { codigo, accion ->
    Text(
        codigo, Modifier.fillMaxWidth(), color = textoFuerte, fontSize = 34.sp, fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center, letterSpacing = 4.sp,
    )
    BotonVentana("Listo", Modifier.fillMaxWidth().padding(top = 16.dp), relleno = true, onClick = accion)
}

/** Corre [CodigoA8] con el composer que recibe [ContenidoCodigoA8]. */
@Suppress("UNCHECKED_CAST")
internal fun mostrarCodigoA8(
    codigo: String,
    estado: MutableState<*>,
    viewModel: MainViewModel,
    estadoSecundario: MutableState<*>,
    accion: () -> Unit,
    columnScope: ColumnScope,
    composer: Composer,
    changed: Int,
) {
    (CodigoA8 as Function5<ColumnScope, String, () -> Unit, Composer, Int, Unit>)(columnScope, codigo, accion, composer, 0)
}
