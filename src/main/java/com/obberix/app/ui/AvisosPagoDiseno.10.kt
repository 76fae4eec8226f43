package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.SonidosPago
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

// Pantallas de los avisos de pago.
private val GrisAv = Color(0xFF475569)   // gris de letra secundaria
private val AzulAv = Color(0xFF1F71B8)   // azul de acento
private val AmbarAv = Color(0xFFB45309)  // ámbar de acento

// Hoja para escoger el sonido de los pagos en este celular.
@Composable
internal fun HojaSonidosAv(model: MainViewModel, onListo: () -> Unit) {
    // The sheet scrolls so every option and the Listo button stay reachable when the list is
    // taller than the screen.
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text("Sonido del pago",
            modifier = Modifier.fillMaxWidth(),
            color = Diseno.navy, fontSize = 22.sp, lineHeight = 27.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text("Escoja el sonido de cada pago en este celular. Toque ▶ Probar para oírlo.",
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            color = GrisAv, fontSize = 15.sp, lineHeight = 22.sp, textAlign = TextAlign.Center)
        Column(
            modifier = Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SonidosPago.TODOS.forEach { pago ->
                val elegido = model.sonidoPago == pago.id
                // The same shape feeds clip and border, so the fill and the outline follow the
                // same corners.
                val forma = RoundedCornerShape(16.dp)
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(forma)
                        .background(if (elegido) Sx.azulClaro else Color.White)
                        .border(if (elegido) 2.dp else 2.dp,
                            if (elegido) Diseno.navy else Diseno.bordeCampo, forma)
                        .padding(start = 12.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Decidir es UNA cosa (tocar la fila); Probar es OTRA (un botón).
                    val nombreSonido = pago.nombre
                    // This Row and the Probar button are sibling clickables, so tapping Probar
                    // calls only probarSonido and never changes the choice. weight(1f) gives this
                    // area all the width the button leaves free.
                    Row(
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(
                                onClickLabel = "Escoger $nombreSonido",
                                role = Role.RadioButton,
                            ) { hojaSonidosAvEscoger(model, pago) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // El control es la FILA entera; el indicador es
                        // solo puntero visual, sin RadioButton.
                        Box(modifier = Modifier.size(24.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .border(if (elegido) 7.dp else 2.dp,
                                if (elegido) Diseno.navy else Sx.pista, CircleShape))
                        Box(modifier = Modifier.size(40.dp).clip(CircleShape)
                            .background(Color(0xFFFEF3C7)), contentAlignment = Alignment.Center) {
                            // The icon has no description because it is decorative; the row's
                            // label already names the sound.
                            Icon(IconosD.monedas, null, tint = AmbarAv, modifier = Modifier.size(20.dp))
                        }
                        // weight(1f) lets long names and descriptions wrap inside the remaining
                        // width instead of pushing the indicator or icon out.
                        Column(modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(pago.nombre, color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black, lineHeight = 22.sp)
                            Text(pago.descripcion, color = GrisAv, fontSize = 14.sp, lineHeight = 19.sp)
                        }
                    }
                    // heightIn(min = 44.dp) keeps the tap target at least 44dp tall although the
                    // icon and text are smaller. clip comes before clickable so the ripple stays
                    // inside the rounded corners. padding comes after clickable so the side
                    // padding also takes taps.
                    Row(
                        modifier = Modifier.heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(2.dp, AzulAv, RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .clickable(
                                onClickLabel = "Probar el sonido $nombreSonido",
                                role = Role.Button,
                            ) { hojaSonidosAvProbar(model, pago) }
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no description because the "Probar" text and the click
                        // label already say what the button does.
                        Icon(IconosD.play, null, tint = AzulAv, modifier = Modifier.size(14.dp))
                        Text("Probar", color = AzulAv, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
        Text("Se escoge en cada celular. Vale desde el siguiente pago.",
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            color = GrisAv, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
        BotonSecundarioD("Listo", Modifier.padding(top = 10.dp), onClick = onListo)
    }
}
