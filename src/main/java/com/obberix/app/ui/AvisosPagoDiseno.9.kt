package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import com.obberix.app.logica.SonidosPago
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

@Composable
internal fun BotonPrincipalGrandeAv(texto: String, modifier: Modifier, onClick: () -> Unit) {
    val forma = RoundedCornerShape(16.dp)
    // Order matters: the shadow is drawn before clip so it stays outside the rounded shape, clip
    // comes before background and clickable so the fill and ripple follow the corners, and padding
    // comes last so the whole button, including its edges, is clickable. The height is at least
    // 62dp and grows with larger text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 62.dp)
            .sombraD(10.dp, forma, Diseno.naranja, alpha = 0.28f)
            .clip(forma)
            .background(degradadoNaranja)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so accessibility services read only the text.
        Icon(
            imageVector = IconosD.play,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = texto,
            color = Color.White,
            fontSize = 19.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

@Composable
internal fun TarjetaSonidoAv(model: MainViewModel, onCambiar: () -> Unit) {
    val pago = SonidosPago.de(model.sonidoPago)
    TarjetaAj(padding = 14.dp) {
        TarjetaSonidoAvContent(pago, onCambiar)
    }
}
