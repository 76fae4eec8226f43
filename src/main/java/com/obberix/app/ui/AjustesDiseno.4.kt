package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.obberix.app.ui.theme.Diseno

private val GrisAj = Color(0xFF475569)

/** Chip con la clave y el número de versión. */
@Composable
internal fun ChipVersionAj(clave: String, version: String, nueva: Boolean) {
    // Clip comes before background so the fill takes the rounded shape.
    Column(Modifier.clip(RoundedCornerShape(12.dp))
        .background(if (nueva) Diseno.azul else Color(0xFFF1F5F9))
        .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(clave, color = if (nueva) Color.White.copy(0.85f) else GrisAj,
            fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 0.6.sp)
        Text(version, color = if (nueva) Color.White else Diseno.navy,
            fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}

/** Círculo de color con la marca en blanco. */
@Composable
internal fun MarcaAj(marca: String, color: Color) {
    Box(Modifier.size(24.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        Text(marca, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
    }
}

/** Interruptor pastilla: el botón circular va a la izquierda o a la derecha según el estado. */
@Composable
fun InterruptorAj(encendido: Boolean, descripcion: String, onCambio: () -> Unit) {
    val fondo = if (encendido) Color(0xFF2E7D3E) else Color(0xFFB8C2CC)
    // The 15dp radius is half the 30dp height, so the ends are fully round. No state is held here,
    // so onCambio must flip encendido in the caller.
    Box(
        Modifier.size(52.dp, 30.dp).clip(RoundedCornerShape(15.dp)).background(fondo)
            .clickable(onClickLabel = descripcion,
                role = Role.Switch, onClick = onCambio),
        contentAlignment = Alignment.TopStart
    ) {
        // Knob is 24dp with a 3dp inset. When on, start is 25dp because 52 − 24 − 3 = 25, leaving
        // the same 3dp gap on the right. Vertically, 3 + 24 + 3 fills the 30dp height.
        Box(
            Modifier
                .padding(top = 3.dp, start = if (encendido) 25.dp else 3.dp)
                .size(24.dp).clip(CircleShape).background(Color.White)
        )
    }
}
