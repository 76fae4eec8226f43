package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.VozObberix
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.DescargaVoz
import com.obberix.app.viewmodel.MainViewModel

/**
 * State colours: green for a downloaded or phone voice, blue while downloading, amber while
 * waiting for wifi, red on error.
 */
private val VerdeAv = Color(0xFF15803D)
private val AzulAv = Color(0xFF1F71B8)
private val AmbarAv = Color(0xFFB45309)
private val RojoAv = Color(0xFFB91C1C)
@Composable
internal fun FilaVozAv(
    model: MainViewModel,
    id: String,
    nombre: String,
    tipo: String,
    ini: String,
    fondo: Color,
    tinta: Color,
    voz: VozObberix?,
    onEscoger: (String) -> Unit,
    onReintentar: (String) -> Unit,
) {
    val seleccionada = model.vozAvisos == id
    // Only the download belonging to this voice counts
    val descarga = model.descargaVoz.let { if (it != null && it.id == id) it else null }
    val lista = model.vozLista(id)
    // Order matters: an active download phase wins over every other state. A selected voice that
    // isn't downloaded is shown as failed even with no download running, because the phone voice
    // plays instead. "telefono" is checked before lista, so it never reads as downloaded. An
    // unknown size shows 22 MB.
    val (estado, colorEstado) = when {
        descarga?.fase == DescargaVoz.Fase.BAJANDO -> "Bajando… ${descarga.pct} %" to AzulAv
        descarga?.fase == DescargaVoz.Fase.ESPERA_WIFI -> "Espera wifi · suena la voz del teléfono" to AmbarAv
        descarga?.fase == DescargaVoz.Fase.ERROR || (seleccionada && !lista) ->
            "No se pudo bajar · suena la voz del teléfono" to RojoAv
        id == "telefono" -> "Sin bajar nada" to VerdeAv
        lista -> "Bajada · sin internet" to VerdeAv
        else -> "Por bajar · ${voz?.megas ?: 22} MB" to Color(0xFF64748B)
    }
    // FlowRow: baja los botones a segunda línea en vez de cortarlos.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (seleccionada) Sx.azulClaro else Color.White)
            .border(2.dp, if (seleccionada) Diseno.navy else Diseno.bordeCampo,
                RoundedCornerShape(16.dp))
            .padding(start = 12.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The radio and the ▶ label both choose this voice through onEscoger.
        RadioButton(selected = seleccionada,
            onClick = { onEscoger(id) },
            colors = RadioButtonDefaults.colors(
                selectedColor = Diseno.rojo,
                unselectedColor = Color(0xFF4A7A8B),
            ),
            modifier = Modifier.testTag("voz_avisos_$id"))
        // Iniciales de la voz sobre su color
        Box(modifier = Modifier.size(28.dp).clip(CircleShape).background(fondo),
            contentAlignment = Alignment.Center) {
            Text(ini, color = tinta, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
        // weight(1f) gives the name and state the rest of the line, so the buttons wrap instead of
        // squeezing the text.
        Column(modifier = Modifier.weight(1f)) {
            Text(nombre, color = Diseno.slate800, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Text(estado, color = colorEstado, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // Escuchar
        Text("▶ $tipo",
            color = if (lista) Color(0xFF5C7200) else Color(0xFF4A7A8B),
            fontSize = 12.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .clickable { onEscoger(id) }
                .padding(horizontal = 6.dp, vertical = 10.dp).testTag("prev_$id"))
        // Bajar, o reintentar tras un error
        when {
            // The phone voice needs no download, so it gets no action button.
            id == "telefono" -> {}
            // A null pct draws an empty bar, and a pct of 40 becomes 0.4f.
            descarga?.fase == DescargaVoz.Fase.BAJANDO ->
                LinearProgressIndicator(
                    progress = { (descarga.pct ?: 0) / 100f },
                    modifier = Modifier.width(96.dp),
                    color = AzulAv, trackColor = AzulAv.copy(alpha = 0.25f),
                    strokeCap = StrokeCap.Round)
            // A downloaded voice gets its type label and a delete action instead of a download
            // button. The download button says "Reintentar" only for the selected voice after an
            // error, and otherwise shows the initials.
            lista -> {
                Text(tipo, color = Color(0xFF5C7200), fontSize = 11.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { onReintentar(id) }
                        .padding(horizontal = 6.dp, vertical = 10.dp))
                Text("Borrar", color = Diseno.rojo, fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { model.borrarVoz(id) }
                        .padding(horizontal = 6.dp, vertical = 10.dp)
                        .testTag("borrar_voz_$id"))
            }
            else ->
                Text(if (seleccionada && descarga?.fase == DescargaVoz.Fase.ERROR) "Reintentar"
                    else ini,
                    color = Diseno.rojo, fontSize = 11.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { onReintentar(id) }
                        .padding(horizontal = 6.dp, vertical = 10.dp)
                        .testTag("bajar_voz_$id"))
        }
    }
}
