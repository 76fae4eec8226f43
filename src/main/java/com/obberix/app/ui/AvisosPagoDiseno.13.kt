package com.obberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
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
 * Receiver is ColumnScope, so this runs only inside a Column; fillMaxWidth lets TextAlign.Center
 * center the line across the column, with 4 dp below before the settings.
 */
private val EstosAjustesTexto: @Composable ColumnScope.() -> Unit = {
    Text(
        "Estos ajustes son de este celular",
        Modifier.fillMaxWidth().padding(bottom = 4.dp),
        color = Diseno.sobreNavy,
        fontSize = 15.sp, textAlign = TextAlign.Center,
    )
}
