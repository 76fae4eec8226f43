package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno

// A clickable settings row: an icon, a label, a chevron unless the row is red,
// and a divider line along the top of every row except the first.
@Composable
internal fun FilaIrAj(color: Color, icono: ImageVector, texto: String,
                     rojo: Boolean = false, primera: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (primera) Modifier else Modifier.drawBehind {
                // Drawn before padding, so the divider spans the row's full width at y = 0; 1.dp
                // is converted to pixels for the current density.
                drawLine(Color(0xFFEEF2F5), Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
            })
            .heightIn(min = 60.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 20 dp icon centered in this 38 dp tile leaves 9 dp on each side.
        Box(Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(color),
            contentAlignment = Alignment.Center) {
            // The icon has no content description; the label text names the row.
            Icon(icono, null, Modifier.size(20.dp), tint = if (rojo) Sx.rojoTexto else Color.White)
        }
        // Weight 1f takes all leftover width, which pushes the chevron to the trailing edge and
        // keeps a long label from overlapping it.
        Text(texto, Modifier.weight(1f), color = if (rojo) Sx.rojoTexto else Diseno.navy,
            fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        if (!rojo) Icon(IconosD.chevron, null, Modifier.size(20.dp), tint = Diseno.azul)
    }
}
