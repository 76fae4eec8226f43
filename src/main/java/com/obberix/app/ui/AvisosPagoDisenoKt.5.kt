package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.SonidoDePago
import com.obberix.app.ui.theme.Diseno

private val GrisAv = Color(0xFF475569)
private val AzulAv = Color(0xFF1F71B8)
private val AmbarAv = Color(0xFFB45309)

// ─────────────────────────────────────────────────────────────────────────────
// TARJETA "SONIDO DE CADA PAGO": icono, nombre del sonido actual, botón
// “Cambiar” y, debajo, la descripción del sonido.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun ColumnScope.TarjetaSonidoAvContent(
    pago: SonidoDePago,
    onCambiar: () -> Unit,
) {
    // This row and the description below are emitted straight into the caller's Column, so they
    // stack there with no wrapper of their own.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 22dp icon centred in this 42dp box leaves a 10dp margin on every side.
        Box(
            modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFFEF3C7)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative, so it has no description; the title text beside it names the
            // card.
            Icon(
                imageVector = IconosD.monedas,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = AmbarAv,
            )
        }
        // weight(1f) gives this column only the width left after the icon box and the button, so a
        // long sound name wraps here instead of pushing "Cambiar" off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "Sonido de cada pago",
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Color(0xFF5B6675),
            )
            Text(
                pago.nombre,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                color = Diseno.navy,
            )
        }
        // ─── BOTÓN “CAMBIAR” ────────────────────────────────────────────────
        // Grupo compacto texto + flecha, tocable en toda su área.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClickLabel = "Cambiar el sonido del pago", role = Role.Button, onClick = onCambiar)
                // Holgura pequeña a los lados; menor a la derecha, junto a la flecha.
                .padding(start = 10.dp, end = 4.dp),
        ) {
            Text("Cambiar", fontSize = 15.sp, fontWeight = FontWeight.Black, color = AzulAv)
            // The chevron is decorative; the row's onClickLabel and the "Cambiar" text already
            // describe the action to accessibility services.
            Icon(
                imageVector = IconosD.chevron,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AzulAv,
            )
        }
    }
    // The description sits outside the row, so it spans the full card width under the icon instead
    // of only the text column.
    Text(
        pago.descripcion,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        color = GrisAv,
        lineHeight = 20.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}
