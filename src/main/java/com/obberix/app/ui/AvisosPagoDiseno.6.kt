package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.viewmodel.MainViewModel

private val AzulAv = Color(0xFF1F71B8)
private val RojoAv = Color(0xFFB91C1C)

// Mini-barra de progreso: una barra redondeada rellenándose a `pct`% (limitado a 0..100).
@Composable
internal fun BarraAv(pct: Int, modifier: Modifier = Modifier) {
    // The clip comes before the background, so the grey track is drawn with rounded corners.
    Box(modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))
        .background(Color(0xFFE2E8F0))) {
        // The percentage is clamped before dividing, so the fraction stays in 0..1. For example,
        // 45 fills 0.45 of the track, 150 fills it fully, and -5 leaves it empty.
        Box(Modifier.fillMaxWidth(fraction = pct.coerceIn(0, 100) / 100f).fillMaxHeight()
            .clip(RoundedCornerShape(4.dp)).background(AzulAv))
    }
}

// Botón “Reintentar” rojo con borde.
@Composable
internal fun ReintentarAv(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The clip precedes the background and the clickable, so the fill and the touch ripple stay
    // inside the rounded shape.
    Row(modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
        .background(Color(0xFFFEF2F2)).border(2.dp, RojoAv, RoundedCornerShape(12.dp))
        .clickable(role = Role.Button, onClick = onClick),
        Arrangement.Center, Alignment.CenterVertically) {
        // The description is null because the adjacent text already names the action.
        Icon(IconosD.reintentar, null, Modifier.size(16.dp), tint = RojoAv)
        Spacer(Modifier.width(8.dp))
        Text("Reintentar", color = RojoAv, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }
}

// Tarjeta que muestra qué dice el aviso sobre el negocio.
@Composable
internal fun QueDiceAv(model: MainViewModel, onNombreNegocio: () -> Unit) {
    // Con más de un negocio que suena en el aviso, la tarjeta pasa a modo múltiple.
    val negocios = model.negociosQueSuenan
    // An empty list or a single business both count as single mode.
    val multiple = negocios.size > 1
    val decirNegocio = model.decirNegocio
    TarjetaAj(padding = 0.dp) {
        QueDiceAvContent(model, decirNegocio, multiple, negocios, onNombreNegocio)
    }
}
