package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

private val GrisAv = Color(0xFF475569)

/** Las velocidades de la voz, una caja por velocidad, y desde cuándo vale el cambio. */
@Composable
internal fun ColumnScope.contenidoVelocidad(model: MainViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // There is one equal-width box per speed. The selected one is drawn inverted,
        // and tapping a box sends that speed to the model.
        VelocidadVoz.entries.forEach { voz ->
            val seleccionada = model.velocidadVoz == voz
            // The clip and the border share one shape, so the background fill and the
            // outline have the same rounded corners.
            val forma = RoundedCornerShape(14.dp)
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp)
                    .clip(forma)
                    .background(if (seleccionada) Diseno.navy else Color.White)
                    .border(2.dp, Diseno.navy, forma)
                    .clickable(role = Role.RadioButton) { model.cambiarVelocidadVoz(voz) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    voz.texto,
                    color = if (seleccionada) Color.White else Diseno.navy,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
    Text(
        "Vale desde el siguiente pago.",
        modifier = Modifier.padding(top = 8.dp),
        color = GrisAv,
        fontSize = 15.sp,
    )
}
