package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.obberixAzulOscuro

/**
 * Held as a top-level composable lambda so buttons can pass one shared instance as their content
 * slot; RowScope receiver matches the content parameter of Material3 buttons.
 */
internal val restablecerFiltroText: @Composable RowScope.() -> Unit = {
    Text(
        "Restablecer filtro (hoy, todos los negocios, sin búsqueda)",
        color = obberixAzulOscuro,
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
    )
}

internal val aceptarText: @Composable RowScope.() -> Unit = {
    Text(
        "Aceptar",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}

internal val cancelarText: @Composable RowScope.() -> Unit = {
    Text("Cancelar", fontSize = 17.sp)
}

/**
 * Plain composable with no RowScope receiver, so it fits a title slot rather than button content.
 */
internal val exportarPagosTitle: @Composable () -> Unit = {
    Text(
        "Exportar pagos recibidos",
        fontWeight = FontWeight.Black,
    )
}

internal val cerrarText: @Composable RowScope.() -> Unit = {
    Text("Cerrar", fontSize = 17.sp)
}
