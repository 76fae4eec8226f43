package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import com.obberix.app.config.ModoAviso
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

// Colores base de esta pantalla.
private val GrisAv = Color(0xFF475569)
private val TextoAv = Color(0xFF334155)
private val VerdeAv = Color(0xFF15803D)
private val AzulAv = Color(0xFF1F71B8)
private val AmbarAv = Color(0xFFB45309)

@Composable
internal fun ColumnScope.comoAvisaAvContent(aviso: ModoAviso, model: MainViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Cada opción: modo, (título, detalle) y (color, icono).
        listOf(
            Triple(ModoAviso.VOZ, "Con voz" to "Suena el sonido del pago y la voz dice el valor y quién pagó.", VerdeAv to IconosD.bocina),
            Triple(ModoAviso.MONEDAS, "Solo el sonido" to "Suena el sonido del pago, sin voz.", AmbarAv to IconosD.monedas),
            Triple(ModoAviso.SILENCIO, "En silencio" to "No suena nada: el pago solo aparece en la pantalla.", GrisAv to IconosD.silencio),
        ).forEach { (opcion, textos, visual) ->
            val seleccionado = aviso == opcion
            // The same shape is shared by clip and border so their outlines match.
            val forma = RoundedCornerShape(18.dp)
            // Order matters: the halo border comes before padding(2.dp), so it sits outside the
            // card. Its 20 dp radius is 18 + 2, which keeps it concentric with the card. Clip
            // comes before background, border and click so the ripple stays inside the rounded
            // shape. The 14 dp padding goes last so the whole card is the touch target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (seleccionado) Modifier.border(4.dp, AzulAv.copy(alpha = 0.14f), RoundedCornerShape(20.dp)) else Modifier,
                    )
                    .padding(2.dp)
                    .clip(forma)
                    .background(if (seleccionado) Sx.azulClaro else Color.White)
                    .border(2.dp, if (seleccionado) Diseno.navy else Diseno.bordeCampo, forma)
                    .clickable(role = Role.RadioButton) { elegirModoAviso(model, opcion) }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(visual.first),
                    contentAlignment = Alignment.Center,
                ) {
                    // No content description, because the title text beside it carries the
                    // meaning.
                    Icon(visual.second, null, modifier = Modifier.size(22.dp), tint = Color.White)
                }
                // weight(1f) gives the texts the remaining width, keeping the radio mark at the
                // right edge.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(textos.first, color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text(textos.second, color = TextoAv, fontSize = 15.sp, lineHeight = 21.sp)
                }
                // Radio mark: when selected, an 8 dp border on a 26 dp circle leaves a 10 dp white
                // centre (26 − 2·8), so it reads as a filled ring.
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(if (seleccionado) 8.dp else 2.dp, if (seleccionado) Diseno.navy else Sx.pista, CircleShape),
                )
            }
        }
    }
    // Shown for MONEDAS and SILENCIO. It warns that the choice applies only to this phone.
    if (aviso != ModoAviso.VOZ) {
        Row(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFFFF1EA))
                .border(1.dp, Color(0xFFFBD5C5), RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(IconosD.info, null, modifier = Modifier.size(20.dp), tint = Color(0xFF9A3412))
            Text(
                "La voz está apagada solo en este celular. Los demás celulares del negocio siguen igual.",
                color = Color(0xFF9A3412), fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp,
            )
        }
    }
}
