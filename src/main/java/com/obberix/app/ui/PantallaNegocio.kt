/*
 * Builds the Spanish labels and warnings used by confirmation dialogs for deleting, closing,
 * removing access and issuing a new key. Each function returns a composable lambda instead of
 * drawing text itself, so callers pass the result into slots.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.estadoDesconectado

/**
 * The Text is composed only when the receiving button runs this RowScope slot, and the
 * estadoDesconectado tint marks the action as destructive.
 */
@Composable
internal fun confirmDeleteLabel(): @Composable RowScope.() -> Unit = {
    Text("Sí, eliminar", color = estadoDesconectado)
}

@Composable
internal fun confirmCloseLabel(): @Composable RowScope.() -> Unit = {
    Text("Sí, cerrar", color = estadoDesconectado)
}

@Composable
private fun textoCancelarCierre(): @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

@Composable
internal fun lostKeyLabel(): @Composable RowScope.() -> Unit = {
    Text("¿Perdió la llave? Darle una llave nueva", fontSize = 15.sp)
}

@Composable
private fun textoCancelarLlavePerdida(): @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

/**
 * Without a RowScope receiver, this fits a plain content slot such as a dialog body rather than a
 * button row.
 */
@Composable
internal fun removeAccessWarningText(): @Composable () -> Unit = {
    Text(
        "Sale de la lista, su celular deja de ver los pagos de inmediato y la " +
            "llave ya no sirve. Si solo quiere pausarlo, use Modificar → " +
            "Quitar acceso ya.",
    )
}

@Composable
internal fun confirmRemoveLabel(): @Composable RowScope.() -> Unit = {
    Text("Sí, quitar", color = estadoDesconectado)
}

@Composable
internal fun cancelLabel(): @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}

@Composable
internal fun textoAvisoLlaveNueva(): @Composable () -> Unit = {
    Text(
        "La llave anterior deja de servir y el celular que entró con ella " +
            "sale de inmediato. Sus negocios y su tiempo no cambian.",
        fontSize = 16.sp,
    )
}

/**
 * Uses bold emphasis instead of the estadoDesconectado tint used by the delete, close and remove
 * confirmations.
 */
@Composable
internal fun confirmNewKeyLabel(): @Composable RowScope.() -> Unit = {
    Text("Sí, dar llave nueva", fontWeight = FontWeight.Bold)
}

@Composable
private fun textoCancelarLlaveNueva(): @Composable RowScope.() -> Unit = {
    Text("Cancelar")
}
