package com.obberix.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * fillMaxWidth is needed for TextAlign.Center to take effect; without it the Text wraps its
 * content and the title sits at the start.
 */
private val LlaveTitulo: @Composable () -> Unit = {
    Text("LLAVE", Modifier.fillMaxWidth(), fontSize = 24.sp, textAlign = TextAlign.Center)
}
