package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno

/** Encabezado de sección (divisor + ícono + título). */
@Composable
fun SectitAj(texto: String, icono: ImageVector) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Both dividers take weight 1f, so they split the leftover width evenly and keep the icon
        // and title centred. The 14dp minimum leaves a visible stub when the title is long.
        Box(
            Modifier
                .weight(1f)
                .widthIn(min = 14.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(Color(0xFFC9D6E2))
        )
        Box(
            Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Diseno.navy),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description because the title next to it already carries the
            // text.
            Icon(icono, null, Modifier.size(17.dp), tint = Color.White)
        }
        Text(
            texto, color = Diseno.navy, fontSize = 17.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center
        )
        Box(
            Modifier
                .weight(1f)
                .widthIn(min = 14.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(Color(0xFFC9D6E2))
        )
    }
}

/** Tarjeta blanca con relleno. */
@Composable
fun TarjetaAj(
    padding: androidx.compose.ui.unit.Dp = 16.dp,
    arriba: androidx.compose.ui.unit.Dp = 0.dp,
    contenido: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters here. The top padding sits outside the shadow, so it acts as a gap
    // above the card. The shadow comes before the clip, so the clip does not cut it off. The
    // border is drawn over the white background, and the inner padding is applied last.
    Column(
        Modifier
            .padding(top = arriba)
            .fillMaxWidth()
            .sombraD(6.dp, RoundedCornerShape(22.dp), alpha = 0.10f)
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .border(1.dp, Diseno.bordeTarjeta, RoundedCornerShape(22.dp))
            .padding(padding),
        content = contenido
    )
}
