package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno

private val GrisAv = Color(0xFF475569)

@Composable
private fun LineaAj(icono: ImageVector, texto: String, color: Color = Diseno.texto) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The text beside the icon is what gets read, so the icon has no description. The row
        // aligns to the top, and 1dp of top padding lowers the 20dp icon toward the 22sp first
        // line.
        Icon(
            imageVector = icono,
            contentDescription = null,
            modifier = Modifier.padding(top = 1.dp).size(20.dp),
            // With the default text colour the icon is drawn in gray instead
            tint = if (color == Diseno.texto) GrisAv else color
        )
        Text(
            text = texto,
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp
        )
    }
}

/**
 * The button stays at least 56dp tall, however short its content.
 */
@Composable
private fun BotonPersonalizarAv(modifier: Modifier, onClick: () -> Unit) {
    // Order matters: sombraD precedes clip so it is not cut to the rounded shape, and clip
    // precedes background and clickable so the gradient and press ripple follow the 16dp corners.
    // Padding comes last, so it stays inside the tappable area.
    Row(
        modifier = modifier
            .heightIn(min = 56.dp)
            .sombraD(10.dp, RoundedCornerShape(16.dp), Diseno.naranja, 0.28f)
            .clip(RoundedCornerShape(16.dp))
            .background(degradadoNaranja)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Personalizar",
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.width(8.dp))
        // The "Personalizar" text already labels the button, so the chevron has no description.
        Icon(
            imageVector = IconosD.chevron,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}
