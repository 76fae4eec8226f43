package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno

/** Etiquetas de la tarjeta del dispositivo actual: título y una píldora verde “Usted está aquí”. */
private val EtiquetasDispositivo: @Composable FlowRowScope.() -> Unit = {
    Text(
        "ESTE DISPOSITIVO", color = Diseno.azul,
        fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.6.sp,
    )
    Text(
        "Usted está aquí",
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xFFDCFCE7))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = Color(0xFF15803D), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * GrisCe is used as it stands; the label is sized at 16 sp ExtraBold, a step above the 13 sp
 * device labels, so an empty account row reads as the row's main value.
 */
private val SinCuentaTexto: @Composable () -> Unit = {
    Text("No cuenta", color = GrisCe, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
}
