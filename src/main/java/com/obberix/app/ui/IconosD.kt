package com.obberix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhonelinkRing
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Íconos del rediseño: los de Material y los de línea que se arman desde una ruta SVG. */
object IconosD {
    /** Ícono de línea desde una ruta SVG de 24 × 24, trazada con [grosor] y puntas redondas. */
    fun deRuta(nombre: String, ruta: String, grosor: Float = 2f): ImageVector =
        ImageVector.Builder(nombre, 24.dp, 24.dp, 24f, 24f).addPath(
            addPathNodes(ruta), fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = grosor,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        ).build()

    // Menú: inactivo (de línea) y activo (relleno).
    val inicio = Icons.Outlined.Home
    val inicioActivo = Icons.Filled.Home
    val pagos = Icons.AutoMirrored.Outlined.ReceiptLong
    val pagosActivo = Icons.AutoMirrored.Filled.ReceiptLong
    val cobrar = Icons.Filled.QrCode2
    val negocio = Icons.Outlined.Storefront
    val negocioActivo = Icons.Filled.Storefront
    val ayuda = Icons.AutoMirrored.Outlined.HelpOutline
    val ayudaActivo = Icons.AutoMirrored.Filled.HelpOutline
    val ajustes = Icons.Outlined.Settings
    val ajustesActivo = Icons.Filled.Settings

    val chevron = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val flechaDerecha = Icons.AutoMirrored.Filled.ArrowForward
    val bocina = Icons.AutoMirrored.Filled.VolumeUp
    val silencio = Icons.AutoMirrored.Filled.VolumeOff
    val play = Icons.Filled.PlayArrow
    val monedas = Icons.Filled.Paid
    val info = Icons.Filled.Info
    val chulo = Icons.Filled.Check
    val chuloGrueso = deRuta("d-chulo", "M5 12.5l4.5 4.5L19 7.5", 3f)
    val exclamacion = Icons.Filled.PriorityHigh
    val estrella = Icons.Filled.Star
    val whatsapp = Icons.AutoMirrored.Filled.Chat
    val burbuja = Icons.Filled.ChatBubble
    val regalo = Icons.Filled.CardGiftcard
    val personaVoz = Icons.Filled.RecordVoiceOver
    val persona = Icons.Filled.Person
    val velocidad = Icons.Filled.Speed
    val mas = Icons.Filled.Add
    val descarga = Icons.Filled.Download
    val bajar = Icons.Filled.Download
    val compartir = Icons.Filled.Share
    val reintentar = Icons.Filled.Refresh
    val celular = Icons.Filled.PhoneAndroid
    val celularOndas = Icons.Filled.PhonelinkRing
    val candado = Icons.Filled.Lock
    val llave = Icons.Filled.Key
    val escudo = Icons.Filled.Shield
    val escudoChulo = Icons.Filled.VerifiedUser
    val documento = Icons.Filled.Description
    val salir = Icons.AutoMirrored.Filled.Logout
    val reloj = Icons.Filled.Schedule
    val rayo = Icons.Filled.Bolt
    val sinWifi = Icons.Filled.WifiOff
    val tarjeta = Icons.Filled.CreditCard
    val tiendaNg = Icons.Filled.Store
}
