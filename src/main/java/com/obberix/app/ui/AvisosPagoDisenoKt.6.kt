package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.DescargaVoz
import com.obberix.app.viewmodel.MainViewModel

private val GrisAv = Color(0xFF475569)
private val AzulAv = Color(0xFF1F71B8)

/**
 * Dos filas HERMANAS dentro de un FlowRow horizontal: una con la elección y otra con "Probar",
 * alineada por el CENTRO. Detrás van la barra de avance, el reintento y el aviso sin red.
 */
@Composable
private fun FlowRowScope.filaVozAvItem(nombre: String, codigo: String, activo: Boolean, tono: Color,
                        bloqueado: Boolean, voz: DescargaVoz?, model: MainViewModel,
                        onEscoger: (String) -> Unit, onReintentar: (String) -> Unit,
                        fondo: Color, texto: String, subtitulo: String, estado: String, estadoColor: Color) {
    // Elección (radio + burbuja + nombre), a todo lo ancho; la pastilla azul va aparte.
    Row(
        modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.RadioButton, onClickLabel = "Escoger $nombre") { invokeFilaVozCallback(onEscoger, codigo) },
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // When active, the 7 dp ring inside the 24 dp circle leaves a 10 dp white centre (24 −
        // 2×7), so it reads as a filled radio. Inactive is a thin 2 dp ring.
        Box(Modifier.size(24.dp).clip(CircleShape).background(Color.White)
            .border(if (activo) 7.dp else 2.dp, if (activo) Diseno.navy else Sx.pista, CircleShape))
        Box(Modifier.size(40.dp).clip(CircleShape).background(fondo),
            contentAlignment = Alignment.Center) {
            Text(texto, color = tono, fontWeight = FontWeight.Black, fontSize = 15.sp)
        }
        // weight(1f) gives the text the width left after the radio and bubble, so long subtitles
        // wrap instead of pushing them out.
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(1.dp),
            modifier = Modifier.weight(1f)) {
            Text(nombre, fontWeight = FontWeight.Black, fontSize = 17.sp, color = Diseno.navy)
            Text(subtitulo, fontSize = 14.sp, color = GrisAv, lineHeight = 19.sp)
            Text(estado, fontSize = 13.sp, color = estadoColor, fontWeight = FontWeight.ExtraBold, lineHeight = 18.sp)
        }
    }

    // Prueba de la voz, en pastilla azul.
    Row(
        modifier = Modifier.align(Alignment.CenterVertically).heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
            .border(2.dp, AzulAv, RoundedCornerShape(12.dp)).background(Color.White)
            .clickable(role = Role.Button, onClickLabel = "Probar la voz $nombre") { probeVozFromFila(model, codigo) }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // There is no content description because the button's click label and the "Probar" text
        // already name the action.
        Icon(IconosD.play, null, Modifier.size(14.dp), tint = AzulAv)
        Text("Probar", color = AzulAv, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }

    // Bajada: barra de avance, reintento ante error, o aviso de que probarla necesita red.
    if (voz?.fase == DescargaVoz.Fase.BAJANDO) BarraAv(voz.pct, Modifier.padding(top = 2.dp))
    // Retry appears when the download failed, or when this is the chosen voice, it is not blocked
    // and it has no download state at all. A voice that is blocked, or not chosen, with no state
    // shows nothing here.
    if (voz?.fase == DescargaVoz.Fase.ERROR || (activo && !bloqueado && voz == null)) {
        ReintentarAv(onClick = { invokeFilaVozCallbackSecond(onReintentar, codigo) })
    }
    // Only the row whose codigo equals probarSinRed shows this notice.
    if (model.probarSinRed == codigo) {
        // fillMaxWidth makes the FlowRow put this notice on its own line below the row.
        Text("Para probarla necesita internet", fontSize = 14.sp, color = Color(0xFF92400E),
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp)).background(Color(0xFFFEF3C7)).padding(horizontal = 10.dp, vertical = 8.dp))
    }
}
