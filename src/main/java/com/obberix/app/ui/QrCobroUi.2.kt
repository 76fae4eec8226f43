package com.obberix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.R
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.QrCobro
import com.obberix.app.ui.theme.ObberixNaranjaOscuro
import java.util.Locale

/**
 * Used both as the frame background and as the colour of the business name, key icon and key text.
 */
private val AzulMarco      = Color(0xFF003F5D)     // azul del marco

/**
 * Marco Bre-B: "Pague aquí", el código, el recuadro con la llave
 * (con su icono de llave) y "Desde la app de cualquier banco".
 * Todas las medidas se multiplican por [escala].
 */
@Composable
fun MarcoQr(negocio: String, q: QrCobro, modifier: Modifier = Modifier, escala: Float = 1f) {
    // Computed once because the header text and the QR accessibility description both use it.
    val nombreBanco = QrBreB.nombreBanco(q.banco, q.nombre)
    // Most sizes scale, so escala 0.5 gives a 12dp corner radius. A few stay fixed: the 12dp and
    // 10dp horizontal paddings, the 2dp separator width, the 6dp spacers and corner, and the QR's
    // 4dp top gap.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape((24f * escala).dp))
            .background(AzulMarco),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // --- Cabecera: ObbeRix · banco · nombre del banco ---
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.White)
                .padding(horizontal = 12.dp, vertical = (10f * escala).dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(painter = painterResource(R.drawable.logo_obberix),
                contentDescription = "ObbeRix", modifier = Modifier.height((40f * escala).dp))
            // Separador fino tipo "|"
            Box(Modifier.padding(horizontal = (10f * escala).dp)
                .width(2.dp).height((30f * escala).dp).background(Color(0xFFCBD5E1)))
            // With no logo for this bank, both the icon and its spacer are left out, and the name
            // follows the separator directly.
            logoBanco(q.banco)?.let {
                Image(painter = painterResource(it), contentDescription = null,
                    modifier = Modifier.size((28f * escala).dp).clip(RoundedCornerShape(6.dp)))
                Spacer(Modifier.width(6.dp))
            }
            Text(nombreBanco, color = Color(0xFF111827),
                fontSize = (19f * escala).sp, fontWeight = FontWeight.Black, maxLines = 1)
        }
        // Encabezado grande "Pague aquí"
        Text("Pague aquí", color = Color.White, fontSize = (32f * escala).sp,
            fontWeight = FontWeight.Black, modifier = Modifier.padding(top = (12f * escala).dp))
        // The modifier order below draws an orange rounded card, insets 5·escala dp at the bottom
        // only, then clips again and paints white. So the orange shows only as a band under the
        // white card, 5dp at escala 1.
        val naranja = ObberixNaranjaOscuro
        // --- Contenedor del código: naranja OBBERIX con la banda inferior ---
        Column(
            modifier = Modifier
                .padding(horizontal = (22f * escala).dp, vertical = (10f * escala).dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape((16f * escala).dp))
                .background(naranja)
                .padding(bottom = (5f * escala).dp)
                .clip(RoundedCornerShape((16f * escala).dp))
                .background(Color.White)
                .padding((10f * escala).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Locale.ROOT keeps the uppercase result independent of the device language. With a
            // Turkish locale, for example, "i" would otherwise become a dotted capital.
            Text(
                text = negocio.uppercase(Locale.ROOT),
                color = AzulMarco, fontSize = (17f * escala).sp, fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis, maxLines = 2
            )
            // Código QR
            ImagenCodigoQr(
                contenido = q.contenido,
                modifier = Modifier.fillMaxWidth().aspectRatio(1f).padding(top = 4.dp),
                descripcion = "Código QR para pagarle a $negocio por $nombreBanco"
            )
        }
        // --- Recuadro blanco con la llave (icono de llave) ---
        Row(
            modifier = Modifier
                .padding(horizontal = (34f * escala).dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape((12f * escala).dp))
                .background(Color.White)
                .padding(horizontal = 10.dp, vertical = (8f * escala).dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconoLlave(AzulMarco, (22f * escala).dp)
            Spacer(Modifier.width(6.dp))
            // The key is held to one line, so a long key is cut rather than wrapped.
            Text(q.llave, color = AzulMarco, fontSize = (24f * escala).sp,
                fontWeight = FontWeight.Black, maxLines = 1)
        }
        Text("Desde la app de cualquier banco", color = Color.White,
            fontSize = (15f * escala).sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = (8f * escala).dp, bottom = (14f * escala).dp))
    }
}
