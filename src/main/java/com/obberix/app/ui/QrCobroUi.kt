package com.obberix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.QrCobro
import com.obberix.app.model.QrNegocio
import com.obberix.app.util.ImagenQr

// ===== Colores =====
private val AzulMarco = Color(0xFF003F5D)

internal val ENTIDADES = listOf(
    "nequi" to "Nequi",
    "bancolombia" to "Bancolombia",
    "davivienda" to "Davivienda",
    "daviplata" to "Daviplata",
    "bbva" to "BBVA",
    "banco-bogota" to "Banco de Bogotá",
    "caja-social" to "Banco Caja Social",
    "dale" to "Dale",
)

// WebViews de las hojas de impresión.
private val hojasImpresion = mutableListOf<android.webkit.WebView>()

// ===== Láminas de impresión =====
// Una lámina = un QR individual (una pegatina).

/** Lámina: un QR del negocio con su cobro. */
data class LaminaQr(val n: QrNegocio, val q: QrCobro, val varias: Boolean)

/**
 * Keeps the order of ids and yields one sheet per distinct bank and key pair. Ids not found in
 * lista, or a null lista, are skipped.
 */
fun laminasQr(lista: List<QrNegocio>?, ids: List<Long>): List<LaminaQr> =
    ids.mapNotNull { id -> lista?.firstOrNull { it.id == id } }.flatMap { n ->
        val unicos = n.qr.distinctBy { "${it.banco}:${it.llave}" }
        // Counted over the deduplicated list, so a repeated identical QR alone does not mark its
        // bank as having several.
        unicos.map { q ->
            LaminaQr(n, q, unicos.count { it.banco == q.banco } > 1)
        }
    }
internal fun nombreLamina(l: LaminaQr, varios: Boolean): String {
    val ent = QrBreB.nombreBanco(l.q.banco, l.q.nombre)
    // Adds the last four characters of the key only when the bank repeats, to tell its QRs apart.
    // A key shorter than four is shown whole.
    val llave = if (l.varias) " …${l.q.llave.takeLast(4)}" else ""
    val prefijo = if (varios) l.n.nombre + " · " else ""
    return prefijo + ent + llave
}

// ===== UI =====

@Composable
internal fun IconoQr(color: Color, tamano: Dp = 26.dp) {
    androidx.compose.foundation.Canvas(modifier = Modifier.size(tamano)) {
        // Scales a 24-unit grid to the canvas. A 48 px canvas gives s = 2 and a 4 px stroke.
        val s = size.width / 24f
        val grosor = 2f * s
        val esquinas: DrawScope.(Float, Float) -> Unit = { x, y ->
            drawRoundRect(color = color, topLeft = Offset(x * s, y * s), size = androidx.compose.ui.geometry.Size(7f * s, 7f * s), cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.5f * s), style = Stroke(width = grosor))
        }
        esquinas(3f, 3f); esquinas(14f, 3f); esquinas(3f, 14f)
        val puntos = listOf(14f to 14f, 18f to 14f, 14f to 18f, 18f to 18f, 16f to 16f)
        puntos.forEach { (x, y) -> drawRect(color = color, topLeft = Offset(x * s, y * s), size = androidx.compose.ui.geometry.Size(2.5f * s, 2.5f * s)) }
    }
}

@Composable
internal fun IconoLlave(color: Color, tamano: Dp) {
    androidx.compose.foundation.Canvas(modifier = Modifier.size(tamano)) {
        val s = size.width / 24f
        val grosor = 2.4f * s
        val stroke = Stroke(width = grosor, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawCircle(color = color, radius = 4f * s, center = Offset(8f * s, 15f * s), style = stroke)
        // Starts on the ring's edge at 45°: the centre (8, 15) plus radius 4 times 0.707 is about
        // (10.83, 12.17).
        drawLine(color = color, start = Offset(10.85f * s, 12.15f * s), end = Offset(19f * s, 4f * s), strokeWidth = grosor, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawLine(color = color, start = Offset(18f * s, 5f * s), end = Offset(20f * s, 7f * s), strokeWidth = grosor, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawLine(color = color, start = Offset(15f * s, 8f * s), end = Offset(17f * s, 10f * s), strokeWidth = grosor, cap = androidx.compose.ui.graphics.StrokeCap.Round)
    }
}

/** Genera y muestra el QR — nítido, sin estirar. */
@Composable
fun ImagenCodigoQr(contenido: String, modifier: Modifier, descripcion: String? = null) {
    // Rebuilt only when contenido changes. If encoding fails, the bitmap is null and nothing is
    // drawn.
    val bitmap = remember(contenido) { runCatching { ImagenQr.bitmap(contenido, 8, margen = 2).asImageBitmap() }.getOrNull() }
    if (bitmap != null) {
        // No filtering keeps the modules' edges hard when the bitmap is scaled to fit.
        Image(
            bitmap = bitmap,
            contentDescription = descripcion,
            modifier = modifier,
            contentScale = ContentScale.Fit,
            filterQuality = androidx.compose.ui.graphics.FilterQuality.None,
        )
    }
}
