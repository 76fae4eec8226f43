package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

private val GrisAv = Color(0xFF475569)

private val AzulAv = Color(0xFF1F71B8)

@Composable
internal fun ColumnScope.QueDiceAvContent(model: MainViewModel, decirNegocio: Boolean, mezclados: Boolean, nombresRaro: List<String>, onVoz: () -> Unit) {
    // Decir el nombre del cliente (opcional).
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        FilaInterruptorAv("Decir quién pagó", model.decirQuien) { model.cambiarDecirQuien(!model.decirQuien) }
        Text("Si lo apaga, no se oye el nombre del cliente", fontSize = 15.sp, color = GrisAv, modifier = Modifier.padding(top = 6.dp), lineHeight = 22.sp)
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE1E8EF)))

    // Decir el negocio: con varios negocios en el mismo celular, la app anuncia
    // de cuál es cada pago. Apagado, se advierte que no sabrá de qué negocio es.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        // The toggle sends the negated value of the decirNegocio parameter, not a model field, so
        // that parameter must mirror the model's current state.
        FilaInterruptorAv("Decir el negocio", decirNegocio) { model.cambiarDecirNegocio(!decirNegocio) }
        if (decirNegocio) {
            if (mezclados) {
                Text("Este celular avisa de ${nombresRaro.size} negocios: así sabe de cuál es cada pago.", fontSize = 15.sp, color = GrisAv, lineHeight = 22.sp, modifier = Modifier.padding(top = 6.dp))
            }
            if (nombresRaro.isNotEmpty()) {
                // The guard keeps last() and [0] from throwing on an empty list. With several
                // businesses the names read as a list ending in "o", e.g. [Tienda, Café, Bar]
                // gives "Tienda, Café o Bar, según el negocio"; otherwise only the first name is
                // shown.
                Text("Dirá: " + if (mezclados) nombresRaro.dropLast(1).joinToString(", ") + " o " + nombresRaro.last() + ", según el negocio" else nombresRaro[0], fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Diseno.texto, lineHeight = 22.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // Enlace para cambiar cómo se dice el nombre: solo para el dueño y
            // solo si algún punto tiene nombre de voz.
            if (model.esDueno && model.puntos.any { it.conNombreVoz }) {
                // Clipping comes before clickable so the press ripple keeps the rounded corners.
                // The 40dp minimum height keeps the tap area usable.
                Row(
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClick = onVoz),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text("Cambiar cómo se dice el nombre", fontSize = 15.sp, fontWeight = FontWeight.Black, color = AzulAv)
                    // The icon has no content description because the text beside it already names
                    // the action.
                    Icon(IconosD.chevron, null, tint = AzulAv, modifier = Modifier.size(18.dp))
                }
            }
        } else if (mezclados) {
            // The warning appears only when the business name is switched off and several
            // businesses share this phone.
            Text("No sabrá de qué negocio es cada pago", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Diseno.naranjaLetra, lineHeight = 22.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
