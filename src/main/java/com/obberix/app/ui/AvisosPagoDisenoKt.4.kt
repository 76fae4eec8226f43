package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

private val AzulAv = Color(0xFF1F71B8)

// Tarjeta de la voz de los avisos: icono, título, voz actual, botón "Cambiar",
// texto de estado, barra de progreso opcional y botón de reintento en caso de error.
@Composable
internal fun ContenidoTarjetaVozAv(
    av: EstadoVozAv,
    reintentar: (String) -> Unit,
    viewModel: MainViewModel,
    abrirVoces: () -> Unit,
    scope: ColumnScope,
) {
    with(scope) {
        // Fila principal: icono · (título + voz actual) · botón "Cambiar".
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(Sx.azulClaro),
                contentAlignment = Alignment.Center) {
                // The icon has no description because the title text beside it already carries the
                // meaning for screen readers.
                Icon(IconosD.personaVoz, null,
                    modifier = Modifier.size(22.dp), tint = AzulAv)
            }
            // This column takes all leftover width, so the "Cambiar" button keeps its natural size
            // at the end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Voz de los avisos", color = Color(0xFF5B6675),
                    fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                Text(text = nombreVozAv(viewModel, viewModel.vozAvisos), color = Diseno.navy,
                    fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
            Row(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = abrirVoces,
                        onClickLabel = "Cambiar la voz", role = Role.Button)
                    .padding(start = 10.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text("Cambiar", color = AzulAv, fontSize = 15.sp, fontWeight = FontWeight.Black)
                Icon(IconosD.chevron, null,
                    modifier = Modifier.size(20.dp), tint = AzulAv)
            }
        }
        Text(
            text = av.texto,
            color = av.color, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            lineHeight = 20.sp,
            // Cada cambio de estado se anuncia en directo (Polite).
            modifier = Modifier
                .padding(top = 8.dp)
                .semantics {
                    liveRegion = LiveRegionMode.Polite
                },
        )
        // A null pct hides the progress bar entirely, so the bar shows only while there is a
        // percentage to draw.
        av.pct?.let { BarraAv(it, Modifier.padding(top = 8.dp)) }
        // The lambda reads viewModel.vozAvisos when tapped, not at composition, so the retry uses
        // whatever voice is selected at that moment. The button appears only while av.error is
        // true.
        if (av.error) ReintentarAv(Modifier.padding(top = 10.dp),
            onClick = { reintentar(viewModel.vozAvisos) })
    }
}
