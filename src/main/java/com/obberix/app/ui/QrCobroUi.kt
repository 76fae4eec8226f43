/*
 * Renders a business's payment QR codes in several forms: a framed Compose card, a paged dialog
 * viewer, a full-screen pager that also shows a banner when a payment arrives, a 1080×1500 bitmap
 * for sharing and saving, and an HTML sheet sent to the print service. Data comes from
 * MainViewModel as QrNegocio entries. laminasQr flattens them into LaminaQr pages, one per
 * distinct bank and key, and the viewers, share and save paths all work on those pages. The open
 * dialogs follow view model state (visorQr, elegirQrDe, subidaQr), which VentanasQr reads, and the
 * buttons here call back into the view model to change it. The only mutable state at file level is
 * hojasImpresion, which holds recent print WebViews.
 */
package com.obberix.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.obberix.app.R
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.BancoActivo
import com.obberix.app.model.Pago
import com.obberix.app.model.QrCobro
import com.obberix.app.model.QrNegocio
import com.obberix.app.ui.theme.ObberixNaranjaOscuro
import com.obberix.app.ui.theme.estadoConectado
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixNaranjaTexto
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.util.Formato
import com.obberix.app.util.ImagenQr
import com.obberix.app.util.WhatsApp
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.app.viewmodel.SubidaQr
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ===== Colores =====
private val AzulMarco      = Color(0xFF003F5D)     // azul del marco

/**
 * Pairs of a bank key and its display name. imprimirQr turns each key, in list order, into an
 * image path under the server's entidades folder and uses the escaped name as that image's alt
 * text. Adding a pair here adds one logo to every printed sheet.
 */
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

// Referencias a las últimas WebView de impresión (hasta 3), para que no se liberen antes de terminar de cargar.
private val hojasImpresion = mutableListOf<WebView>()

// ===== Láminas de impresión =====
// Una lámina = un QR individual (una pegatina).

/** Lámina: un QR del negocio con su cobro. */
data class LaminaQr(val n: QrNegocio, val q: QrCobro, val varias: Boolean)

/**
 * Looks up each requested id in the list and keeps the order of the ids. Ids with no match are
 * dropped, and a null list gives an empty result. Each business then yields one page per distinct
 * bank-and-key pair, so repeated entries of the same code collapse. varias marks pages whose bank
 * appears more than once among those distinct codes. For example, codes (bank A, key 1), (bank A,
 * key 2) and (bank B, key 3) give three pages with varias true, true and false.
 */
fun laminasQr(lista: List<QrNegocio>?, ids: List<Long>): List<LaminaQr> =
    ids.mapNotNull { id -> lista?.firstOrNull { it.id == id } }.flatMap { n ->
        val unicos = n.qr.distinctBy { "${it.banco}:${it.llave}" }
        // The count runs over unicos, not n.qr. Two identical entries of one bank therefore count
        // once and do not mark the page as one of several.
        unicos.map { q ->
            LaminaQr(n, q, unicos.count { it.banco == q.banco } > 1)
        }
    }
/**
 * Builds a tab label from the optional business prefix (when varios is set), the bank display
 * name, and the last four characters of the key (when the page's varias is set). With both flags
 * on, a key ending in 4567 at a business named Shop with bank name X gives "Shop · X …4567". With
 * neither flag, the label is just X.
 */
internal fun nombreLamina(l: LaminaQr, varios: Boolean): String {
    val ent = QrBreB.nombreBanco(l.q.banco, l.q.nombre)
    val llave = if (l.varias) " …${l.q.llave.takeLast(4)}" else ""
    val prefijo = if (varios) l.n.nombre + " · " else ""
    return prefijo + ent + llave
}

// ===== UI =====

@Composable
internal fun IconoQr(color: Color, tamano: Dp = 26.dp) {
    // Draws a QR-like glyph on a 24-unit grid. s converts one unit to pixels, so a 48 px canvas
    // gives s = 2, and every coordinate and size below scales with it.
    androidx.compose.foundation.Canvas(modifier = Modifier.size(tamano)) {
        val s = size.width / 24f
        val grosor = 2f * s
        val esquinas: DrawScope.(Float, Float) -> Unit = { x, y ->
            drawRoundRect(color = color, topLeft = Offset(x * s, y * s), size = androidx.compose.ui.geometry.Size(7f * s, 7f * s), cornerRadius = androidx.compose.ui.geometry.CornerRadius(1.5f * s), style = Stroke(width = grosor))
        }
        // Three outlined 7-unit squares at the top-left, top-right and bottom-left, each stroked 2
        // units wide, like the corner finder patterns of a real code.
        esquinas(3f, 3f); esquinas(14f, 3f); esquinas(3f, 14f)
        // Five 2.5-unit filled squares in the lower-right quarter imitate data modules.
        val puntos = listOf(14f to 14f, 18f to 14f, 14f to 18f, 18f to 18f, 16f to 16f)
        puntos.forEach { (x, y) -> drawRect(color = color, topLeft = Offset(x * s, y * s), size = androidx.compose.ui.geometry.Size(2.5f * s, 2.5f * s)) }
    }
}

/**
 * Draws a key glyph on the same 24-unit grid as IconoQr: a ring of radius 4 at (8,15) plus three
 * rounded strokes for the shaft and teeth. imagenMarcoQr and the SVG in the print sheet repeat
 * these coordinates, so reshaping it here alone would make the on-screen key differ from the
 * shared and printed ones.
 */
@Composable
internal fun IconoLlave(color: Color, tamano: Dp) {
    androidx.compose.foundation.Canvas(modifier = Modifier.size(tamano)) {
        val s = size.width / 24f
        val grosor = 2.4f * s
        val stroke = Stroke(width = grosor, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawCircle(color = color, radius = 4f * s, center = Offset(8f * s, 15f * s), style = stroke)
        drawLine(color = color, start = Offset(10.85f * s, 12.15f * s), end = Offset(19f * s, 4f * s), strokeWidth = grosor, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawLine(color = color, start = Offset(18f * s, 5f * s), end = Offset(20f * s, 7f * s), strokeWidth = grosor, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        drawLine(color = color, start = Offset(15f * s, 8f * s), end = Offset(17f * s, 10f * s), strokeWidth = grosor, cap = androidx.compose.ui.graphics.StrokeCap.Round)
    }
}

/** Genera y muestra el QR — nítido, sin estirar. */
@Composable
fun ImagenCodigoQr(contenido: String, modifier: Modifier, descripcion: String? = null) {
    // The bitmap is rebuilt only when contenido changes. runCatching turns any encoding failure
    // into null, in which case nothing at all is drawn, not even a placeholder. FilterQuality.None
    // keeps module edges hard when the image is scaled to the modifier's size.
    val bitmap = remember(contenido) { runCatching { ImagenQr.bitmap(contenido, 8, margen = 2).asImageBitmap() }.getOrNull() }
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = descripcion,
            modifier = modifier,
            contentScale = ContentScale.Fit,
            filterQuality = androidx.compose.ui.graphics.FilterQuality.None,
        )
    }
}

/**
 * Marco Bre-B: "Pague aquí", el código, el recuadro con la llave
 * (con su icono de llave) y "Desde la app de cualquier banco".
 * Todas las medidas se multiplican por [escala].
 */
@Composable
fun MarcoQr(negocio: String, q: QrCobro, modifier: Modifier = Modifier, escala: Float = 1f) {
    // Most sizes are multiplied by escala, so one frame serves the upload preview (0.55), the
    // dialog pager (1) and full screen (up to 2.2). A few paddings and spacers use fixed dp and
    // stay the same at every scale.
    val nombreBanco = QrBreB.nombreBanco(q.banco, q.nombre)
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
            // The app logo's height, together with the vertical padding, sets the header height.
            // Its width follows the drawable's aspect ratio.
            Image(painter = painterResource(R.drawable.logo_obberix),
                contentDescription = "ObbeRix", modifier = Modifier.height((40f * escala).dp))
            // Separador fino tipo "|"
            Box(Modifier.padding(horizontal = (10f * escala).dp)
                .width(2.dp).height((30f * escala).dp).background(Color(0xFFCBD5E1)))
            // logoBanco returns null for a bank without a drawable. The logo and its spacer are
            // then both skipped, and the name sits right after the separator.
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
        // The chained clips and backgrounds below first paint an orange rounded box with a bottom
        // inset of 5·escala, then a white rounded box inside it. Only a thin orange band shows
        // under the white area; at escala 0.55 that band is 2.75 dp.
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
            // Locale.ROOT makes the upper-casing independent of the device language. The name
            // wraps to at most two lines and then ends in an ellipsis.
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
            // The icon size follows escala, so the glyph keeps its proportion to the 24·escala sp
            // key text next to it.
            IconoLlave(AzulMarco, (22f * escala).dp)
            Spacer(Modifier.width(6.dp))
            Text(q.llave, color = AzulMarco, fontSize = (24f * escala).sp,
                fontWeight = FontWeight.Black, maxLines = 1)
        }
        // The bottom padding closes the blue frame under the caption, and the outer Column's
        // rounded clip trims this last row.
        Text("Desde la app de cualquier banco", color = Color.White,
            fontSize = (15f * escala).sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = (8f * escala).dp, bottom = (14f * escala).dp))
    }
}

/**
 * Shows the wide QR button only when there is something to open, and draws nothing when qrNegocios
 * is null. Owners see it only with exactly one point whose business has codes or pending banks:
 * filled when codes exist, outlined with an "add" label otherwise. Other users see a filled button
 * whenever any business has an uploaded code.
 */
@Composable
fun BotonQrGrande(viewModel: MainViewModel) {
    val qrNegocios = viewModel.qrNegocios ?: return
    val texto: String
    val idObjetivo: Long?
    val conQr: Boolean
    if (viewModel.esDueno) {
        // An owner only gets the large button when the account has exactly one point
        if (viewModel.puntos.size != 1) return
        // A point with no matching business, or a business with neither uploaded codes nor pending
        // banks, has nothing to open, so nothing is drawn.
        val negocio = qrNegocios.find { it.id == viewModel.puntos[0].id } ?: return
        if (negocio.qr.isEmpty() && negocio.sinQr.isEmpty()) return
        conQr = negocio.qr.isNotEmpty()
        texto = if (conQr) "Mostrar QR para cobrar" else "Agregar su QR de cobro"
        idObjetivo = negocio.id
    } else {
        // For non-owners, only businesses with at least one uploaded code count; pending banks are
        // ignored.
        val conQrLista = qrNegocios.filter { it.qr.isNotEmpty() }
        if (conQrLista.isEmpty()) return
        conQr = true
        texto = "Mostrar QR para cobrar"
        // singleOrNull gives the id when exactly one business qualifies and null when several do,
        // so abrirQr receives null in the multi-business case.
        idObjetivo = conQrLista.singleOrNull()?.id
    }
    // The spacer is part of the button, so when an early return hides the button no empty gap is
    // left behind.
    Spacer(Modifier.height(8.dp))
    Row(
        Modifier.fillMaxWidth().sizeIn(minHeight = 58.dp).clip(RoundedCornerShape(16.dp))
            .then(if (conQr) Modifier.background(obberixNavy) else Modifier.border(2.dp, obberixNavy, RoundedCornerShape(16.dp)).background(Color.White))
            .clickable(role = Role.Button) { viewModel.abrirQr(idObjetivo) }
            .padding(14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconoQr(if (conQr) Color.White else obberixNavy)
        Spacer(Modifier.width(10.dp))
        Text(texto, fontSize = 19.sp, fontWeight = FontWeight.Black, color = if (conQr) Color.White else obberixNavy)
    }
}

/**
 * A 48 dp square that opens the QR viewer for one business. It is hidden when the business is
 * unknown or has neither codes nor pending banks. It is filled navy when codes exist; otherwise it
 * is a grey outlined icon that still calls abrirQr with the same id.
 */
@Composable
fun BotonQrNegocio(viewModel: MainViewModel, id: Long, nombre: String) {
    val negocio = viewModel.qrNegocio(id) ?: return
    val conQr = negocio.qr.isNotEmpty()
    // A business with only pending banks still gets the square, so the owner can reach the upload
    // flow from it.
    if (!conQr && negocio.sinQr.isEmpty()) return
    Box(
        Modifier.padding(end = 10.dp).size(48.dp).clip(RoundedCornerShape(12.dp))
            .then(if (conQr) Modifier.background(obberixNavy) else Modifier.border(2.dp, grisTexto.copy(alpha = 0.6f), RoundedCornerShape(12.dp)))
            .clickable(role = Role.Button) { viewModel.abrirQr(id) }
            .semantics { contentDescription = "Mostrar el QR de $nombre" },
        contentAlignment = Alignment.Center
    ) { IconoQr(if (conQr) Color.White else grisTexto) }
}

// ---------------------------------------------------------------------------
//  Ventanas
// ---------------------------------------------------------------------------

@Composable
fun VentanasQr(viewModel: MainViewModel) {
    // Hosts every QR dialog from view model state. Each block is checked on its own, so more than
    // one window can be composed in the same pass when several states are set.
    viewModel.visorQr?.let { visor ->
        val laminas = laminasQr(viewModel.qrNegocios, visor.ids)
        // Closing runs inside a LaunchedEffect, so the view model changes after composition
        // instead of during it. It also keeps an empty list away from VisorQr, where coerceIn(0,
        // -1) would throw.
        if (laminas.isEmpty()) {
            LaunchedEffect(Unit) { viewModel.cerrarVisorQr() }
        } else if (visor.pantallaCompleta) {
            PantallaCompletaQr(viewModel, laminas, visor.indice)
        } else {
            VisorQr(viewModel, laminas, visor.indice)
        }
    }
    // The picker window opens only when the stored id still resolves to a known business.
    viewModel.elegirQrDe?.let { negocio ->
        viewModel.qrNegocio(negocio)?.let { VentanaElegirQr(viewModel, it) }
    }
    // The upload window is skipped only for a direct upload that is neither reported nor a repeat.
    // Every other combination shows it, including any upload that is not direct.
    viewModel.subidaQr?.let { subida ->
        if (!(subida.directo && subida.estado != "reportado" && subida.repetida == null)) {
            VentanaSubirQr(viewModel)
        }
    }
}

/**
 * Visor de las láminas QR en un diálogo a pantalla entera, una lámina por página.
 */
@Composable
private fun VisorQr(viewModel: MainViewModel, laminas: List<LaminaQr>, indice: Int) {
    // A full-screen dialog over a pager of rendered page images. lamina always follows the current
    // page, and the share, save and number actions use it. The list must not be empty; VentanasQr
    // ensures that.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The starting index is clamped, so a stale index from the view model (for example 4 after the
    // list shrank to 2 pages) opens on the last page instead of failing.
    val estado = rememberPagerState(
        initialPage = indice.coerceIn(0, laminas.size - 1),
        pageCount = { laminas.size },
    )
    // True when the pages come from more than one business. It switches the image description to
    // include the business name and shows that name as a caption at the bottom.
    val varios = laminas.map { it.n.id }.distinct().size > 1
    // rememberSaveable keeps the number dialog open across configuration changes such as rotation.
    var verNumero by rememberSaveable { mutableStateOf(false) }
    // Every change of currentPage, whether from a swipe or an arrow, is reported back through
    // verQr, so the view model's index stays in step with the pager. The effect is keyed on
    // estado, so it starts once per pager state.
    LaunchedEffect(estado) {
        snapshotFlow { estado.currentPage }.collect { pagina ->
            viewModel.verQr(pagina)
        }
    }
    // Clamped like the initial page, so the index used for lamina always stays inside the list.
    val lamina = laminas[estado.currentPage.coerceIn(0, laminas.size - 1)]

    // usePlatformDefaultWidth = false lets the dialog take the whole screen, and
    // decorFitsSystemWindows = false lets the dark backdrop extend under the system bars.
    Dialog(
        onDismissRequest = viewModel::cerrarVisorQr,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.96f)),
        ) {
            // Screens under 600 dp high or under 420 dp wide get icon buttons and tighter
            // paddings. For example, a 411×891 dp phone is compact because of its width.
            val compacto = maxHeight < 600.dp || maxWidth < 420.dp

            // La lámina ocupa todo, fuera de los botones de control; pulsarla
            // abre leer el QR desde otro teléfono.
            Surface(
                modifier = Modifier.padding(top = if (compacto) 56.dp else 64.dp, bottom = if (compacto) 84.dp else 98.dp),
                shape = MaterialTheme.shapes.extraLarge,
                color = Color.Black.copy(alpha = 0.28f),
                contentColor = Color.White,
            ) {
                // The pager handles swiping, so each page is told not to detect drags itself. Its
                // arrows animate this same pager, and tapping the image opens the number dialog.
                HorizontalPager(state = estado, verticalAlignment = Alignment.CenterVertically) { pagina ->
                    indicadorFotoCarga(
                        foto = laminas[pagina].foto,
                        swipeEnabled = false,
                        hayAnterior = pagina > 0,
                        hayPosterior = pagina < laminas.lastIndex,
                        onAnterior = { scope.launch { estado.animateScrollToPage(pagina - 1) } },
                        onPosterior = { scope.launch { estado.animateScrollToPage(pagina + 1) } },
                        onClick = { verNumero = true },
                        modifier = Modifier.padding(16.dp),
                        imageModifier =
                            Modifier.semantics {
                                // The description names the business only when the pages span
                                // several businesses.
                                contentDescription =
                                    if (varios) "QR de cobro de ${laminas[pagina].n.nombre}; abre el número para léelo desde otro teléfono"
                                    else "QR de cobro; abre el número para léelo desde otro teléfono"
                            },
                    )
                }
            }

            // Compact layout: a close icon at the top left and three icon actions at the top
            // right, all tinted white for the dark backdrop.
            if (compacto) {
                IconButton(
                    onClick = viewModel::cerrarVisorQr,
                    modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
                    colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
                ) {
                    Icon(Icons.Filled.Close, "Cerrar")
                }
                Row(
                    Modifier.fillMaxWidth().align(Alignment.TopEnd).padding(8.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    IconButton(
                        onClick = { compartirQr(context, lamina) },
                        colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
                    ) {
                        Icon(Icons.Filled.Share, "Compartir")
                    }
                    IconButton(
                        onClick = { guardarLaminasQr(context, listOf(lamina)) },
                        colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
                    ) {
                        Icon(Icons.Filled.Download, "Guardar")
                    }
                    // The current page is reported again right before switching to full screen, so
                    // the full-screen pager opens on the page the user was looking at.
                    IconButton(
                        onClick = { viewModel.verQr(estado.currentPage); viewModel.pantallaCompletaQr(true) },
                        colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
                    ) {
                        Icon(Icons.Filled.Fullscreen, "Mostrar a pantalla completa")
                    }
                }
            } else {
                TextButton(
                    onClick = viewModel::cerrarVisorQr,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
                ) { Text("Cerrar") }
                Row(
                    Modifier.fillMaxWidth().align(Alignment.TopEnd).padding(16.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(
                        onClick = { compartirQr(context, lamina) },
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    ) { Text("Compartir") }
                    Spacer(Modifier.width(16.dp))
                    TextButton(
                        onClick = { guardarLaminasQr(context, listOf(lamina)) },
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    ) { Text("Guardar") }
                    Spacer(Modifier.width(16.dp))
                    TextButton(
                        onClick = { viewModel.verQr(estado.currentPage); viewModel.pantallaCompletaQr(true) },
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    ) { Text("Mostrar a pantalla completa") }
                }
            }
            // Business name caption, shown only when several businesses are present. Its bottom
            // padding keeps it clear of the page content and grows outside compact mode when there
            // is more than one page.
            if (varios) {
                Text(
                    lamina.n.nombre,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(
                                start = 24.dp,
                                end = 24.dp,
                                bottom = if (compacto) 56.dp else if (estado.pageCount > 1) 72.dp else 24.dp,
                            ),
                )
            }
        }
    }

    // The number dialog is composed outside the viewer's Dialog, so it opens as a separate window
    // on top. It is bound to whichever page is current when it is composed.
    if (verNumero) {
        VentanaNumeroQr(lamina) { verNumero = false }
    }
}

/** La lámina dibujada como la imagen que se comparte; null mientras se dibuja. */
private val LaminaQr.foto: ImageBitmap?
    @Composable get() {
        // Captured by the producer coroutine below to decode logo resources while drawing.
        val context = LocalContext.current
        // produceState is keyed on the page itself, so the bitmap is drawn once per page and
        // redrawn only when a different LaminaQr lands in that pager slot. Drawing runs on
        // Dispatchers.Default, keeping the 1080×1500 render off the main thread. Until it finishes
        // the value is null, and the caller shows a spinner.
        return produceState<ImageBitmap?>(null, this) {
            value = withContext(Dispatchers.Default) { imagenMarcoQr(context, n.nombre, q).asImageBitmap() }
        }.value
    }

/**
 * La foto de una página del visor: mientras se dibuja, el indicador de carga; tocarla llama
 * [onClick]. Las flechas pasan a la anterior o la siguiente, y si [swipeEnabled] también se
 * pasa deslizando.
 */
@Composable
private fun indicadorFotoCarga(
    foto: ImageBitmap?,
    swipeEnabled: Boolean,
    hayAnterior: Boolean,
    hayPosterior: Boolean,
    onAnterior: () -> Unit,
    onPosterior: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
) {
    // arrastre sums the horizontal drag in pixels over one gesture. On release its sign picks the
    // direction: positive, a drag to the right, goes to the previous page. It is then reset to
    // zero so the next gesture starts fresh.
    var arrastre by remember { mutableFloatStateOf(0f) }
    Box(
        modifier.fillMaxSize().then(
            if (!swipeEnabled) Modifier else Modifier.pointerInput(hayAnterior, hayPosterior) {
                // pointerInput is keyed on both flags, so the gesture handler restarts with fresh
                // values when the page gains or loses a neighbour. Without the keys it would keep
                // the flags from its first launch.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (arrastre > 0 && hayAnterior) onAnterior() else if (arrastre < 0 && hayPosterior) onPosterior()
                        arrastre = 0f
                    },
                ) { _, d -> arrastre += d }
            }
        ),
        contentAlignment = Alignment.Center,
    ) {
        // While the bitmap is null only the spinner shows and there is nothing to tap. Once
        // loaded, the whole image area is clickable.
        if (foto == null) CircularProgressIndicator(color = Color.White)
        else Image(foto, null, imageModifier.fillMaxSize().clickable(onClick = onClick), contentScale = ContentScale.Fit)
        // The arrows are later children of the same Box, so they sit above the image and take taps
        // at the edges before the image's click handler does.
        if (hayAnterior) IconButton(onAnterior, Modifier.align(Alignment.CenterStart)) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Anterior", tint = Color.White)
        }
        if (hayPosterior) IconButton(onPosterior, Modifier.align(Alignment.CenterEnd)) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Siguiente", tint = Color.White)
        }
    }
}

/**
 * Centres a white card, at most 520 dp wide, inside the safe drawing area and fills it through
 * visorQrCard. The arguments pass through unchanged and in order, so visorModo becomes the card's
 * number-dialog flag and muestraEspacioAireVisor its grouped-charge flag.
 */
@Composable
fun VisorQrBox(
    qrs: List<LaminaQr>,
    pagerState: PagerState,
    context: Context,
    qr: LaminaQr,
    visorModo: MutableState<Boolean>,
    muestraEspacioAireVisor: Boolean,
    model: MainViewModel,
    scope: CoroutineScope
) {
            // Contenedor centrado que respeta las zonas seguras y deja un margen
            // para que no toque los bordes de la pantalla.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Card blanco fijo en cualquier modo (incluido oscuro), con ancho
                // máximo de 520dp.
                Card(
                    modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White,
                    ),
                ) {
                    // visorQrCard is a ColumnScope extension, and the Card's content lambda
                    // supplies that scope.
                    visorQrCard(qrs, pagerState, context, qr, visorModo, muestraEspacioAireVisor, model,
                        scope)
                }
            }
}

// Card content of the QR viewer: title and close control, page tabs, the pager
// with its page dots, and the copy and share actions.
@Composable
internal fun ColumnScope.visorQrCard(
    paneles: List<LaminaQr>,
    pagerState: PagerState,
    context: Context,
    layoutData: LaminaQr,
    showRecipientDialog: MutableState<Boolean>,
    isGroupedCharge: Boolean,
    viewModel: MainViewModel,
    scope: CoroutineScope,
) {
    // The body scrolls vertically so the frame and buttons stay reachable on short screens. Every
    // action button works on layoutData, the page passed in, not on pagerState.currentPage. The
    // caller must therefore pass the LaminaQr matching the current page for copy and share to
    // follow the tabs.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // A grouped charge gets a generic title. Otherwise the first page's business name is
            // used, which requires a non-empty list.
            val qrTitulo = if (isGroupedCharge) "QR para cobrar" else paneles[0].n.nombre
            Text(qrTitulo, modifier = Modifier
                .weight(1f)
                .semantics { tituloQrSemantics(this) },
                color = obberixNavy, fontSize = 21.sp,
                fontWeight = FontWeight.Black, maxLines = 2)
            // Callbacks are wrapped in remember, keyed on their inputs, so recomposition reuses
            // one lambda instance and the clickable modifiers receive a stable callback.
            val cerrarQr = remember(viewModel) { { cerrarVisorQr(viewModel) } }
            Text(
                "✕", modifier = Modifier
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClickLabel = "Cerrar", onClick = cerrarQr)
                    .padding(12.dp), color = grisTexto, fontSize = 24.sp
            )
        }

        // Tabs and page dots appear only with two or more pages; a single page shows just its
        // frame.
        if (paneles.size > 1) {
            // Cada pestaña muestra el banco al que pertenece su código QR.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 6.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                paneles.forEachIndexed { indice, panel ->
                    val seleccionada = indice == pagerState.currentPage
                    // Tapping a tab launches an animated scroll in the supplied scope. indice is
                    // part of the key, so each tab keeps its own target page.
                    val irAPestana = remember(scope, pagerState, indice) {
                        { irAPagina(scope, pagerState, indice) }
                    }
                    Row(
                        modifier = Modifier
                            .sizeIn(minHeight = 44.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (seleccionada) obberixNavy else obberixNavy.copy(alpha = 0.07f))
                            .clickable(role = Role.Tab, onClick = irAPestana)
                            .semantics {
                                // Reports the tab's selected state to accessibility services,
                                // together with Role.Tab on the clickable.
                                semanticsPestana(seleccionada, this)
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        logoBanco(panel.q.banco)?.let { logo ->
                            Image(
                                painterResource(logo), null,
                                modifier = Modifier
                                    .size(22.dp)
                                    .clip(RoundedCornerShape(5.dp))
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(
                            nombreLamina(panel, isGroupedCharge),
                            color = if (seleccionada) Color.White else obberixNavy,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // Each page is a full-width MarcoQr at scale 1. pageSpacing keeps neighbouring frames
        // apart while swiping.
        HorizontalPager(
            state = pagerState,
            pageSpacing = 12.dp,
            modifier = Modifier.fillMaxWidth()
        ) { pageIndex ->
            paginaQr(paneles, this, pageIndex)
        }

        if (paneles.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                // One dot per page, navy for the current one. The dots follow currentPage, so they
                // move as soon as a swipe passes the halfway point.
                paneles.indices.forEach { i ->
                    Box(
                        modifier = Modifier
                            .padding(3.dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(if (i == pagerState.currentPage) obberixNavy else Color(0xFFCBD5E1))
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
            // Copies only the key of layoutData to the clipboard, through copiar.
            val copiarLlaveQr = remember(context, layoutData) { { copiarLlave(context, layoutData) } }
            BotonVentana("Copiar llave", Modifier.weight(1f), onClick = copiarLlaveQr)
            val abrirPantallaCompletaQr = remember(viewModel) { { abrirPantallaCompleta(viewModel) } }
            BotonVentana("Pantalla completa", Modifier.weight(1f), onClick = abrirPantallaCompletaQr)
        }

        Spacer(Modifier.height(10.dp))
        // Shares the rendered image and the message through compartirQr, which also puts the
        // message on the clipboard.
        val compartirWhatsAppQr = remember(context, layoutData) {
            { compartirWhatsApp(context, layoutData) }
        }
        BotonGrande("COMPARTIR POR WHATSAPP", color = verdeWhatsApp, onClick = compartirWhatsAppQr)

        Spacer(Modifier.height(8.dp))
        // Copies the same message text that compartirQr sends, for pasting when the share target
        // keeps only the image.
        val copiarMensajeQr = remember(context, layoutData) {
            { copiarMensaje(context, layoutData) }
        }
        BotonVentana("Copiar mensaje de pago", Modifier.fillMaxWidth(), onClick = copiarMensajeQr)
        Text("Si WhatsApp solo envía la imagen, pegue el mensaje en el chat.",
            color = grisTexto, fontSize = 13.sp)

        Spacer(Modifier.height(10.dp))
        // Only raises the flag owned by the caller; the dialog opens wherever that state is read.
        val enviarNumeroNuevoQr = remember(showRecipientDialog) {
            { enviarNumeroNuevo(showRecipientDialog) }
        }
        Text(
            "Enviar a un número nuevo",
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 52.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(2.dp, verdeWhatsApp, RoundedCornerShape(14.dp))
                .clickable(role = Role.Button, onClick = enviarNumeroNuevoQr)
                .padding(14.dp),
            color = verdeWhatsApp, fontSize = 17.sp, fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
    }
}

// Acciones y partes de la tarjeta del visor.
private fun tituloQrSemantics(s: SemanticsPropertyReceiver) = s.heading()

/**
 * Each small wrapper below delegates to a single call, which keeps the remembered lambdas in the
 * card short.
 */
private fun cerrarVisorQr(viewModel: MainViewModel) = viewModel.cerrarVisorQr()

/**
 * The launch uses the caller's scope, so the scroll is cancelled if that scope leaves composition;
 * scrollAPagina performs the actual pager move.
 */
private fun irAPagina(scope: CoroutineScope, pager: PagerState, i: Int) {
    scope.launch { scrollAPagina(pager, i) }
}

private fun semanticsPestana(seleccionada: Boolean, s: SemanticsPropertyReceiver) {
    s.selected = seleccionada
}

/**
 * Draws page i as a full-width MarcoQr at scale 1, using that page's own business name.
 */
@Composable
private fun paginaQr(paneles: List<LaminaQr>, pagina: PagerScope, i: Int) =
    MarcoQr(paneles[i].n.nombre, paneles[i].q, Modifier.fillMaxWidth())

private fun copiarLlave(context: Context, l: LaminaQr) = copiar(context, l.q.llave)

private fun abrirPantallaCompleta(viewModel: MainViewModel) = viewModel.pantallaCompletaQr(true)

private fun compartirWhatsApp(context: Context, l: LaminaQr) = compartirQr(context, l)

/**
 * Builds the message from the business name, the key and the bank's display name, then copies it.
 */
private fun copiarMensaje(context: Context, l: LaminaQr) =
    copiar(context, QrBreB.mensaje(l.n.nombre, l.q.llave, QrBreB.nombreBanco(l.q.banco, l.q.nombre)))

/**
 * Sets the shared flag to true; closing is left to whoever owns the state.
 */
private fun enviarNumeroNuevo(mostrar: MutableState<Boolean>) {
    mostrar.value = true
}

/**
 * A dialog that sends the payment key to a phone number that need not be a saved contact. Input is
 * cleaned on every keystroke and checked only when the open button is pressed. A valid number
 * opens the chat and closes the dialog; an invalid one shows an error under the field until the
 * next edit.
 */
@Composable
internal fun VentanaNumeroQr(lamina: LaminaQr, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var celular by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val banco = QrBreB.nombreBanco(lamina.q.banco, lamina.q.nombre)

    VentanaFormulario(
        titulo = "Enviar a un número nuevo",
        onCerrar = onDismiss,
        botones = {
            BotonVentana("Volver", Modifier.weight(1f), onClick = onDismiss)
            BotonVentana("Abrir WhatsApp", Modifier.weight(1f), relleno = true) {
                // Spaces are dropped before the check. Ten digits typed in three groups with two
                // spaces (12 characters) pass if the first digit is 3. Nine digits, or a first
                // digit other than 3, fail.
                val solo = celular.filter(Char::isDigit)
                // Celular colombiano: 10 dígitos que empiezan por 3; se envía con el indicativo 57.
                if (!solo.matches(Regex("^3\\d{9}$"))) {
                    error = "El celular debe tener 10 dígitos y empezar por 3."
                } else {
                    // The country code is prepended to the ten checked digits, giving a
                    // twelve-digit international number for the chat link.
                    WhatsApp.chat(
                        context, "57" + solo,
                        QrBreB.mensaje(lamina.n.nombre, lamina.q.llave, banco, false)
                    )
                    onDismiss()
                }
            }
        }
    ) {
        Text("No tiene que estar guardado en sus contactos.", color = grisTexto, fontSize = 15.sp)
        // The 13-character cap leaves room for ten digits plus up to three spaces. Any edit also
        // clears a previous error.
        Campo(
            "Celular de su cliente", celular,
            { v ->
                // Solo dígitos y espacios, hasta 13 caracteres.
                celular = v.filter { it.isDigit() || it == ' ' }.take(13)
                error = null
            },
            teclado = KeyboardType.Phone,
            error = error
        )
        Text(
            "Le llega la llave de $banco (${lamina.q.llave}) para que le pague desde su banco.",
            color = grisTexto, fontSize = 14.sp
        )
    }
}

// ── Pantalla completa swipeable (varios QR). Si se tienen varios puntos, se
// desliza entre pantallas completas. Tocar la pantalla la cierra.
// El contenido: [pago] es el cobro que llegó mientras se muestra; [loUsa], los puntos de las láminas.
@Composable
internal fun pantallaCompletaQrBox(
    pager: PagerState,
    laminas: List<LaminaQr>,
    pago: Pago?,
    loUsa: Set<Long>,
    scope: BoxWithConstraintsScope,
) = with(scope) {
    // Names are collected, not ids, so two points with the same name count once. The banner shows
    // the payment's point name only when more than one distinct name is on screen.
    val puntos = laminas.map { it.n.nombre }.toSet()

    // Scale relative to a 360×720 dp reference, taking the tighter axis and clamping to 0.8–2.2. A
    // 411×891 dp screen gives min(1.14, 1.24) = 1.14, which caps the frame at about 433 dp wide. A
    // 1280×800 dp tablet gives min(3.56, 1.11) = 1.11.
    val s = minOf(maxWidth.value / 360f, maxHeight.value / 720f).coerceIn(0.8f, 2.2f)

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight with fill = false lets the pager shrink to its content, leaving room for the hint
        // texts below instead of pushing them off screen.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f, fill = false)) { p ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The frame receives s as its escala, so text, paddings and the code all grow with
                // the screen.
                MarcoQr(laminas[p].n.nombre, laminas[p].q,
                    Modifier.widthIn(max = (380f * s).dp).padding(16.dp), s)
            }
        }
        // The swipe hint appears only with several pages, with singular wording for exactly two.
        if (laminas.size > 1) {
            val indicaciones = if (laminas.size == 2)
                "Deslice para ver el otro QR"
            else
                "Deslice para ver los otros QR"
            Text(indicaciones,
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 15.sp
            )
        }
        // Only a label; no click handler is attached in this composable.
        Text("Toque para cerrar",
            modifier = Modifier.padding(10.dp),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 15.sp
        )
    }

    // The banner is centred in the BoxWithConstraints scope. It fades in when a payment arrives
    // and fades out when pago becomes null again.
    AnimatedVisibility(
        visible = pago != null,
        modifier = Modifier.align(Alignment.Center),
        enter = fadeIn(), exit = fadeOut()
    ) {
        // While fading out, pago is already null, so the body draws nothing instead
        // of reading a missing payment.
        val pago = pago ?: return@AnimatedVisibility
        // A polite live region lets screen readers announce the payment without cutting off
        // current speech.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(estadoConectado)
                .padding(horizontal = 28.dp, vertical = 22.dp)
                .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("✓", color = Color.White, fontSize = 54.sp, fontWeight = FontWeight.Black)
            Text("Pago recibido", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            // Formato.pesos formats the amount, and a dollar sign and a space are placed in front.
            Text("$ ${Formato.pesos(pago.valor)}", color = Color.White, fontSize = 46.sp, fontWeight = FontWeight.Black)
            // Blank payer names are skipped; others are passed through Formato.nombrePropio before
            // display.
            if (pago.pagador.isNotBlank()) {
                Text("de ${Formato.nombrePropio(pago.pagador)}", color = Color.White,
                    fontSize = 20.sp, textAlign = TextAlign.Center)
            }
            // The point name shows only when several distinct point names are on screen and the
            // payment carries one.
            if (puntos.size > 1) {
                pago.puntoNombre?.let {
                    Text(it,
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** La lámina que se comparte: el mismo código que se proyecta, con marco ObbeRix y el nombre del negocio. */
fun imagenMarcoQr(
    context: android.content.Context,
    negocio: String,
    q: QrCobro
): Bitmap {
    // Rectángulo redondeado relleno del color dado.
    fun caja(p: Paint, c: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, color: Int) {
        // Reuses the shared Paint and changes only its color, so later text drawing keeps that
        // color until something sets another.
        p.color = color; c.drawRoundRect(RectF(x, y, x + w, y + h), r, r, p)
    }

    // Fuentes con peso específico (100-900) desde Android 9; antes solo negrita o no.
    fun letra(p: Paint, peso: Int, tam: Float) {
        // Typeface.create with an explicit weight exists only from API 28. Older devices fall back
        // to bold for weights of 600 and above, so 900 and 600 render bold and 500 renders
        // regular.
        p.typeface = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                Typeface.create(Typeface.DEFAULT, peso, false)
            peso >= 600 -> Typeface.DEFAULT_BOLD
            else -> Typeface.DEFAULT
        }
        p.textSize = tam
    }

    // Baja el tamaño hasta que el texto cabe en maxAncho (sin bajar de 20); devuelve el tamaño elegido.
    fun ajustar(
        p: Paint, t: String, peso: Int, tamMax: Float, maxAncho: Float
    ): Float {
        // Shrinks one pixel at a time from tamMax and stops at the first size whose measured width
        // fits maxAncho. If text measures 700 px at 82 and width grows in proportion to size, it
        // stops at 77 for a 660 px limit.
        var tam = tamMax
        // A do-while always runs letra at least once, so the paint gets the requested weight and
        // size even when tamMax already fits.
        do {
            letra(p, peso, tam)
            if (p.measureText(t) <= maxAncho) break
            tam -= 1f
        } while (tam > 20f)
        return tam
    }

    // The canvas is a fixed 1080×1500 px, and every coordinate below is an absolute pixel in that
    // space. Changing these sizes means revisiting the layout numbers too.
    val an = 1080
    val al = 1500
    val bmp = Bitmap.createBitmap(an, al, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val naranja = 0xFFE94E24.toInt()
    val azul = 0xFF003F5D.toInt()

    // Fondo + marco de color con esquinas redondeadas.
    canvas.drawColor(0xFFFFFFFF.toInt())
    // The canvas was filled white first, so the four corners outside this blue frame with 56 px
    // rounded corners stay white in the PNG.
    caja(paint, canvas, 0f, 0f, an.toFloat(), al.toFloat(), 56f, azul)
    // White header, 200 px tall, with rounded top corners.
    caja(paint, canvas, 0f, 0f, an.toFloat(), 200f, 56f, 0xFFFFFFFF.toInt())
    paint.color = 0xFFFFFFFF.toInt()
    // Squares off the header's rounded lower corners so it meets the blue body along a straight
    // edge.
    canvas.drawRect(0f, 100f, an.toFloat(), 200f, paint)

    // Encabezado: logo ObbeRix + logo y nombre del banco que recibe.
    val bancoNombre = QrBreB.nombreBanco(q.banco, q.nombre)
    // Header row layout: the app logo scaled to 130 px tall, a 24 px gap, a 3 px separator, a 26
    // px gap, then an 80 px bank logo with a 16 px gap, then the bank name.
    val logoSv = BitmapFactory.decodeResource(context.resources, R.drawable.logo_obberix)
    val logoBanco = logoBanco(q.banco)
        ?.let { BitmapFactory.decodeResource(context.resources, it) }
    letra(paint, 900, 58f)
    val anchoBanco = paint.measureText(bancoNombre)
    // Keeps the logo's aspect ratio at 130 px height; a 400×200 source becomes 260 px wide.
    val anchoSv = logoSv.width * 130f / logoSv.height
    // 50 is the 24 + 26 px gaps around the separator, and 96 is the bank logo's 80 px plus its 16
    // px gap, so the whole group can be centred. With a 260 px logo, a bank logo and a 300 px
    // name, the group is 706 px wide and starts at x = 187.
    val grupo = anchoSv + 50f + (if (logoBanco != null) 96 else 0) + anchoBanco
    var xg = (an - grupo) / 2f
    canvas.drawBitmap(logoSv, null, RectF(xg, 35f, xg + anchoSv, 165f), Paint(Paint.FILTER_BITMAP_FLAG))
    // Moves past the logo and the first gap to the separator's left edge.
    xg += anchoSv + 24f
    paint.color = 0xFFCBD5E1.toInt()
    canvas.drawRect(xg, 55f, xg + 3f, 145f, paint)
    xg += 26f
    if (logoBanco != null) {
        canvas.drawBitmap(logoBanco, null, RectF(xg, 54f, xg + 80f, 134f), Paint(Paint.FILTER_BITMAP_FLAG))
        xg += 96f
    }
    paint.color = 0xFF111827.toInt()
    // The font is set again after the separator's color change, so the name is drawn with the same
    // 900 weight and 58 px size used to measure it for centring.
    letra(paint, 900, 58f)
    canvas.drawText(bancoNombre, xg, 120f, paint)

    // Título de la lámina.
    paint.textAlign = Paint.Align.CENTER
    // From here on, text alignment is CENTER, so every later drawText x is the middle of the text,
    // including the key at x = 570.
    paint.color = 0xFFFFFFFF.toInt()
    letra(paint, 900, 104f)
    canvas.drawText("Pague aquí", an / 2f, 326f, paint)

    // Caja blanca con borde naranja, el nombre del negocio y el código.
    val mat = QrBreB.matriz(q.contenido)
    // The cell size leaves two empty cells on each side as a quiet zone and makes the code 660 px
    // overall whatever the matrix size. A 25-module matrix gives 660/29 ≈ 22.76 px per cell.
    val celda = 660f / (mat.width + 4).toFloat()
    val qr = celda * (mat.width + 4)
    // The white box is 20 px wider than the code on each side, 700 px in total, which puts cajaX
    // at 190.
    val anchoCaja = qr + 40f
    val cajaX = (an - anchoCaja) / 2f
    val cajaY = 370f
    // The orange box is 14 px taller than the white box drawn over it, leaving a 14 px orange band
    // at the bottom. With qr = 660, the orange box spans y 370 to 1160.
    caja(paint, canvas, cajaX, cajaY, anchoCaja, qr + 130f, 36f, naranja)
    caja(paint, canvas, cajaX, cajaY, anchoCaja, qr + 116f, 36f, 0xFFFFFFFF.toInt())
    paint.color = azul
    // The fitted size stays on the paint for the next drawText, so the returned value is not
    // needed. The width limit is the code's own 660 px.
    ajustar(paint, negocio.uppercase(), 900, 52f, qr)
    canvas.drawText(negocio.uppercase(), an / 2f, cajaY + 68f, paint)
    // Anti-aliasing is off, so adjacent cells with fractional sizes meet with hard edges instead
    // of soft seams.
    val oscuro = Paint().apply { color = 0xFF111111.toInt(); isAntiAlias = false }
    // Modules start 20 px inside the white box, rounded to a whole pixel, and 86 px below its top,
    // under the business name drawn at y 438.
    val inicio = Math.round(cajaX + 20f)
    // Only set modules are painted. The +2 offsets place them inside the two-cell quiet zone.
    for (y in 0 until mat.width) for (x in 0 until mat.width) if (mat.get(x, y)) {
        val px = inicio + (x + 2) * celda
        val py = cajaY + 86f + (y + 2) * celda
        canvas.drawRect(px, py, px + celda, py + celda, oscuro)
    }

    // Bloque de la llave Bre-B.
    val yLlave = cajaY + qr + 170f
    // With qr = 660, yLlave is 1200, so this 800×130 box spans y 1200 to 1330 and is centred on
    // the 1080 px width (140 + 800 + 140).
    caja(paint, canvas, 140f, yLlave, 800f, 130f, 30f, 0xFFFFFFFF.toInt())
    paint.color = azul
    // The key text starts at 82 px and shrinks until it fits within 660 px.
    val tamLlave = ajustar(paint, q.llave, 900, 82f, 660f)
    // x = 570 is 30 px right of the canvas centre, leaving room for the key icon at the box's
    // left. Adding 0.35 of the font size to the baseline centres the glyphs vertically around
    // yLlave + 68.
    canvas.drawText(q.llave, 570f, yLlave + 68f + tamLlave * 0.35f, paint)

    // Icono de llave, con el mismo trazo que el SVG de la hoja impresa.
    val kEscala = Math.round(tamLlave * 0.85f) / 24f
    // The stroke scale comes from kEscala, about 85% of the key text size rounded to whole pixels.
    // For an 82 px key that is 70/24 ≈ 2.92 px per unit, so the icon is about 70 px tall.
    val kPincel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = azul; style = Paint.Style.STROKE
        strokeWidth = 2.4f * kEscala; strokeCap = Paint.Cap.ROUND
    }
    // save and restore bracket the translate, so later text is drawn in absolute canvas
    // coordinates again.
    canvas.save()
    // Moving the origin lets the 24-unit coordinates below match IconoLlave exactly. The y offset
    // centres the 24-unit box on yLlave + 65.
    canvas.translate(170f, yLlave + 65f - 12f * kEscala)
    canvas.drawCircle(8f * kEscala, 15f * kEscala, 4f * kEscala, kPincel)
    canvas.drawLine(10.85f * kEscala, 12.15f * kEscala, 19f * kEscala, 4f * kEscala, kPincel)
    canvas.drawLine(18f * kEscala, 5f * kEscala, 20f * kEscala, 7f * kEscala, kPincel)
    canvas.drawLine(15f * kEscala, 8f * kEscala, 17f * kEscala, 10f * kEscala, kPincel)
    canvas.restore()
    paint.color = 0xFFFFFFFF.toInt()
    letra(paint, 600, 42f)
    // The caption baseline is 215 px below the key box's top: y 1415 for a 660 px code.
    canvas.drawText("Desde la app de cualquier banco", an / 2f, yLlave + 200f + 15f, paint)

    // Pie de la lámina con la marca.
    paint.alpha = 190
    // The alpha set just above dims the footer, which sits 40 px above the bottom edge.
    letra(paint, 500, 30f)
    canvas.drawText("Avisos de pago en voz alta · cobrosqr.example", an / 2f, al - 40f, paint)
    return bmp
}

/** Comparte la lámina del QR junto con el mensaje de pago; si la imagen no se puede guardar, solo el texto. */
internal fun compartirQr(context: android.content.Context, l: LaminaQr) {
    // The bank name and the message are built once and reused for the clipboard, the intent text
    // and the file name.
    val banco = QrBreB.nombreBanco(l.q.banco, l.q.nombre)
    val texto = QrBreB.mensaje(l.n.nombre, l.q.llave, banco)
    // El texto siempre queda copiado en el portapapeles.
    val cb = context.getSystemService(ClipboardManager::class.java)
    // When the ClipboardManager is null, the copy is skipped without any message.
    cb?.setPrimaryClip(ClipData.newPlainText("Mensaje de pago", texto))
    // Any exception while creating the folder, rendering or writing gives null, and the share
    // falls back to text only.
    val archivo = try {
        val dir = File(context.cacheDir, "qr").apply { mkdirs() }
        // Keeps only letters, digits and spaces, at most 40 characters, so slashes and other
        // punctuation never reach the file name. The bank name is used as given.
        val nombreNegocio = l.n.nombre
            .filter { it.isLetterOrDigit() || it == ' ' }
            .take(40)
        // Replacing a double space once handles an empty filtered name, so "QR  X.png" becomes "QR
        // X.png". A later share with the same name overwrites the file.
        File(dir, "QR $nombreNegocio $banco.png".replace("  ", " ")).apply {
            FileOutputStream(this).use {
                imagenMarcoQr(context, l.n.nombre, l.q)
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    } catch (e: Exception) {
        null
    }
    // The message travels as EXTRA_TEXT in both cases; only the MIME type and the attached stream
    // differ.
    val intentBase = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, texto)
    // The URI comes from a FileProvider whose authority is the package name plus ".archivos",
    // which must match the provider the app declares. The read-grant flag lets the receiving app
    // open the cached file.
    if (archivo != null) {
        intentBase.setType("image/png")
            .putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, "${context.packageName}.archivos", archivo)
            )
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
        intentBase.setType("text/plain")
    }
    // Si hay exactamente una versión de WhatsApp instalada se abre directo; si no, el selector.
    val whatsapp = listOf("com.whatsapp", "com.whatsapp.w4b")
        .filter { pkg ->
            runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
        }
    // When exactly one of the two package names is found, the intent goes straight to that app;
    // finding none or both opens the chooser. On Android 11 and later, getPackageInfo sees only
    // packages the app declares as visible. If the direct launch throws, the chooser is started
    // instead.
    try {
        if (whatsapp.size == 1) {
            context.startActivity(Intent(intentBase).setPackage(whatsapp[0]))
        } else {
            context.startActivity(Intent.createChooser(intentBase, "Compartir QR"))
        }
    } catch (e: Exception) {
        context.startActivity(Intent.createChooser(intentBase, "Compartir QR"))
    }
}

/** Guarda las láminas en las fotos del celular (Imágenes/ObbeRix) y lo avisa. */
fun guardarLaminasQr(context: android.content.Context, laminas: List<LaminaQr>) {
    // Each page is rendered and written separately, and count tallies the successes. Any exception
    // counts as a failure, including a null insert or stream that !! turns into an exception.
    val guardadas = laminas.count { l ->
        runCatching {
            val datos = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "QR ${l.n.nombre} ${QrBreB.nombreBanco(l.q.banco, l.q.nombre)}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // RELATIVE_PATH exists only from API 29, so the folder is set only on those
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ObbeRix")
            }
            // The inserted row's URI is where the PNG bytes are written, through the content
            // resolver rather than a file path.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, datos)!!
            context.contentResolver.openOutputStream(uri)!!.use {
                imagenMarcoQr(context, l.n.nombre, l.q).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }.isSuccess
    }
    // One toast covers the whole batch and reports success only when every page saved. One failure
    // out of three still reports failure even though two images were stored.
    Toast.makeText(context, if (guardadas == laminas.size) "Guardado en sus fotos" else "No se pudo guardar", Toast.LENGTH_SHORT).show()
}

/** Arma una hoja HTML con el QR y la llave y la envía al servicio de impresión de Android. */
fun imprimirQr(context: android.content.Context, servidor: String, negocio: String, q: QrCobro) {
    // Needs an Activity for the WebView and the print service; with any other context it returns
    // without doing anything.
    val activity = context as? Activity ?: return
    // NO_WRAP keeps the base64 on one line so it can sit inside a data URI attribute.
    fun png(bmp: Bitmap): String = ByteArrayOutputStream().use {
        bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
    }
    // The ampersand is replaced first, so the entities added for < and > are not escaped a second
    // time.
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    val bancoNombre = QrBreB.nombreBanco(q.banco, q.nombre)
    // The code is embedded as a bitmap. The sheet's CSS draws it at 300 px with pixelated
    // rendering to keep module edges sharp on paper.
    val qrImg = png(ImagenQr.bitmap(q.contenido, 12, 2))
    val logoImg = png(BitmapFactory.decodeResource(activity.resources, R.drawable.logo_obberix))
    // Logo del banco al lado de su nombre, si hay uno.
    val logoBancoImg = logoBanco(q.banco)
        ?.let { png(BitmapFactory.decodeResource(activity.resources, it)) }
    // An empty string when the bank has no drawable, so the name appears on its own.
    val logoBancoTag = logoBancoImg?.let { "<img src=\"data:image/png;base64,$it\" alt=\"\">" } ?: ""

    // The bank name, business name and key go through esc before entering the HTML. The numbered
    // steps are fixed text, and the bank logos in the lower row load from the server URLs when the
    // page renders.
    val html = """<!doctype html><html><head><meta charset="utf-8"><style>
        @page{size:letter;margin:12mm}body{margin:0;font-family:sans-serif;color:#111}
        .hoja{border:3px solid #003F5D;border-radius:24px;overflow:hidden;text-align:center}
        .arriba{display:flex;align-items:center;justify-content:center;gap:18px;padding:16px}
        .arriba img{height:56px}.sep{width:3px;height:48px;background:#CBD5E1}.banco{display:flex;align-items:center;gap:10px;font-size:30px;font-weight:900}
        .banco img{height:44px;border-radius:8px}.cuerpo{background:#003F5D;color:#fff;padding:18px 30px 22px}
        h1{font-size:54px;margin:4px 0}.sub{font-size:20px;margin:4px 0}
        .caja{background:#fff;border-radius:22px;border-bottom:10px solid #E94E24;display:inline-block;padding:16px 22px;margin:12px 0}
        .neg{color:#003F5D;font-weight:900;font-size:26px;text-transform:uppercase}.caja img{width:300px;height:300px;image-rendering:pixelated;display:block;margin:8px auto 0}
        .llave{display:inline-block;background:#fff;color:#003F5D;border-radius:16px;padding:8px 26px;font-size:40px;font-weight:900}
        .pasos{display:flex;gap:10px;margin:16px 0 6px;text-align:left;font-size:16px}.pasos div{flex:1;background:rgba(255,255,255,.1);border-radius:12px;padding:10px}
        .pasos span{display:inline-block;background:#FFB07C;color:#003F5D;border-radius:50%;width:24px;height:24px;text-align:center;font-weight:900;margin-right:6px}
        .ent p{margin:10px 0 6px;font-size:15px}.ent img{height:34px;margin:0 5px;background:#fff;border-radius:8px;padding:3px}.pie{font-size:13px;opacity:.8;margin-top:12px}
        </style></head><body><div class="hoja">
        <div class="arriba"><img src="data:image/png;base64,$logoImg" alt="ObbeRix"><span class="sep"></span>
            <span class="banco">$logoBancoTag${esc(bancoNombre)}</span></div>
        <div class="cuerpo"><h1>Pague aquí</h1><p class="sub">Desde la app de cualquier banco o billetera</p>
            <div class="caja"><div class="neg">${esc(negocio)}</div><img src="data:image/png;base64,$qrImg" alt=""></div>
            <div><span class="llave"><svg viewBox="0 0 24 24" width="34" height="34" fill="none" stroke="#003F5D" stroke-width="2.4" stroke-linecap="round" stroke-linejoin="round" style="vertical-align:-5px"><circle cx="8" cy="15" r="4"/><path d="M10.85 12.15 19 4M18 5l2 2M15 8l2 2"/></svg> ${esc(q.llave)}</span></div><p class="sub">o envía por <b>Bre-B</b> a esta llave</p>
            <div class="pasos"><div><span>1</span>Abra la app de su banco o billetera.</div><div><span>2</span>Escanee este código o escriba la llave.</div>
                <div><span>3</span>Verifique la información, acepte y ¡listo!</div></div>
            <div class="ent"><p>Puede pagar desde estas y muchas más</p>${ENTIDADES.joinToString("") { "<img src=\"$servidor/entidades/${it.first}.svg\" alt=\"${esc(it.second)}\">" }}</div>
            <p class="pie">Avisos de pago en voz alta · cobrosqr.example</p></div></div></body></html>"""
    // The WebView is never attached to a window; it only loads the HTML and feeds the print
    // adapter.
    val web = WebView(activity)
    // Printing starts once the page reports it has finished loading, with letter paper preselected
    // in the system print dialog and the job named after the business and bank.
    web.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val nombre = "QR $negocio $bancoNombre"
            pm.print(nombre, view.createPrintDocumentAdapter(nombre),
                PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build())
        }
    }
    // servidor is passed as the base URL, which gives the page that origin; the logo URLs in the
    // HTML are already absolute.
    web.loadDataWithBaseURL(servidor, html, "text/html", "utf-8", null)
    // Keeps references to the three most recent sheets so a WebView still loading is not collected
    // before onPageFinished. A fourth print drops the oldest.
    hojasImpresion.add(web); if (hojasImpresion.size > 3) hojasImpresion.removeAt(0)
}

/**
 * Lists the banks a business can receive from but has no uploaded code for yet; tapping one starts
 * the upload for that route. When no bank is pending, the window explains that a bank must be
 * chosen first.
 */
@Composable
internal fun VentanaElegirQr(viewModel: MainViewModel, negocio: QrNegocio) {
    // Active accounts come from the point with the same id. An unknown point gives an empty list,
    // so every row falls back to the plain bank name.
    val activos = viewModel.puntos.firstOrNull { it.id == negocio.id }?.bancos?.activos ?: emptyList()
    VentanaFormulario(
        "QR de cobro de " + negocio.nombre,
        viewModel::cerrarElegirQr,
        {
            BotonVentana("Cerrar", Modifier.weight(1f), onClick = viewModel::cerrarElegirQr)
        }
    ) {
        // With nothing pending, only the explanation and the close button are shown; there are no
        // rows.
        if (negocio.sinQr.isEmpty()) {
            Text(
                "Este negocio todav\u00eda no recibe pagos de ning\u00fan banco. Primero escoja su banco en Mi negocio; despu\u00e9s podr\u00e1 subir su QR.",
                color = textoFuerte,
                fontSize = 16.sp
            )
        } else {
            Text(
                "Suba el QR que le da su banco para mostrarlo en caja, compartirlo por WhatsApp o imprimirlo. \u00bfDe cu\u00e1l banco?",
                color = textoFuerte,
                fontSize = 16.sp
            )
            // Each pending entry pairs a route with a bank key. The route identifies the account
            // and is what subirQr receives; the bank key drives the logo and the name.
            for ((ruta, banco) in negocio.sinQr) {
                val activo = activos.firstOrNull { it.ruta == ruta }
                // Several active accounts of the same bank: name the card itself and show its detail
                val repetido = activos.count { it.banco == banco } > 1
                // When the same bank is active on more than one account, the card name and detail
                // of the account with this route replace the bank name, so otherwise identical
                // rows can be told apart.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .sizeIn(minHeight = 64.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .border(2.dp, Color(0xFFE5E7EB), RoundedCornerShape(16.dp))
                        .clickable(role = Role.Button) { viewModel.subirQr(negocio.id, ruta) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LogoBanco(banco)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // Falls back to the bank name when the route has no matching active
                        // account, even if the bank is repeated.
                        Text(
                            if (repetido && activo != null) activo.nombreTarjeta else QrBreB.nombreBanco(banco),
                            color = obberixNavy,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black
                        )
                        if (repetido && activo != null) {
                            Text(activo.detalle, color = grisTexto, fontSize = 14.sp)
                        }
                    }
                    Text("\u203a", color = grisTexto, fontSize = 28.sp)
                }
            }
        }
    }
}

/** Lo que muestra la ventana de subir el QR según el paso de la subida. */
@Composable
internal fun ColumnScope.ContenidoSubirQr(
    nombre: String,
    conDetalle: Boolean,
    activo: BancoActivo?,
    subida: SubidaQr,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    cobroActual: QrCobro?,
    bancoEtiqueta: String,
    confirmarQuitar: MutableState<Boolean>,
) {
    // Branches on subida.estado as a string: "leido", "leyendo", "reportado", and anything else
    // (including an unknown value), which falls through to the instructions and the upload button.
    run {
        val detalle = if (conDetalle && activo != null) " (${activo.detalle})" else ""
        Text("Para $nombre$detalle. Lo verán usted y sus vendedores.", color = grisTexto, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))

        when (subida.estado) {
            "leido" -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(0.8f), horizontalAlignment = Alignment.CenterHorizontally) {
                        subida.miniatura?.let { b ->
                            Image(
                                b.asImageBitmap(), null,
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        Text("Lo que subió", color = grisTexto, fontSize = 13.sp)
                    }
                    Text("→", color = grisTexto, fontSize = 26.sp, modifier = Modifier.padding(horizontal = 6.dp))
                    // Preview of how the read code will look. A QrCobro is built from the upload
                    // fields, with a missing key or text replaced by empty strings, and drawn at
                    // scale 0.55 beside the uploaded thumbnail, with weights of 1.2 to 0.8.
                    MarcoQr(
                        nombre,
                        QrCobro(subida.ruta, subida.banco, bancoEtiqueta, subida.llave ?: "", subida.titular, subida.texto ?: ""),
                        Modifier.weight(1.2f),
                        0.55f,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(estadoConectado.copy(alpha = 0.1f))
                        .padding(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("✓  Leímos su QR Bre-B.", color = estadoConectado, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text("Llave ${subida.llave}", color = textoFuerte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    subida.titular?.let { Text("A nombre de: $it", color = textoFuerte, fontSize = 15.sp) }
                }
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Opens the picker for any image type; the result returns through the launcher
                    // callback owned by the caller.
                    Pastilla("Subir otra imagen", obberixAzulOscuro) {
                        launcher.launch("image/*")
                    }
                }
            }

            "leyendo" -> Text(
                "Leyendo el QR…", color = grisTexto, fontSize = 18.sp, textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 30.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )

            "reportado" -> {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(obberixAzulOscuro.copy(alpha = 0.08f))
                        .padding(12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("✓  Ya le avisamos a ObbeRix.", color = obberixNavy, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    // removeSuffix(".") stops a time phrase that already ends in a period from
                    // producing two periods before the closing sentence.
                    Text(
                        "Su QR es de pago, pero todavía no sabemos leer la llave de este tipo de QR. Lo revisamos y le escribimos por WhatsApp " +
                            (subida.cuando ?: "en nuestro horario").removeSuffix(".") +
                            ". No tiene que hacer nada más.",
                        color = textoFuerte,
                        fontSize = 16.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Pastilla("Subir otra imagen", obberixAzulOscuro) {
                        launcher.launch("image/*")
                    }
                }
            }

            else -> {
                // Errors use an assertive live region so screen readers announce them at once.
                subida.mensaje?.let { error ->
                    Text(
                        "!  $error",
                        color = estadoDesconectado,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(estadoDesconectado.copy(alpha = 0.1f))
                            .padding(12.dp)
                            .semantics { liveRegion = LiveRegionMode.Assertive },
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // For one bank key the first step ends plainly; for all others it also offers
                // opening the PDF received by email.
                val fuente = if (subida.banco == "nequi") {
                    "."
                } else {
                    ", o abra el PDF que le llegó al correo."
                }
                Text(
                    "1. Abra la app de ${QrBreB.nombreBanco(subida.banco)} y busque su QR para recibir pagos$fuente",
                    color = textoFuerte,
                    fontSize = 16.sp,
                )
                Text(
                    "2. Tómele un pantallazo o guarde la imagen.",
                    color = textoFuerte,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Text(
                    "3. Súbalo aquí. Nosotros leemos la llave.",
                    color = textoFuerte,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp),
                )

                Spacer(Modifier.height(12.dp))
                // Once an error exists, the label changes to ask for another image.
                BotonGrande(if (subida.mensaje != null) "SUBIR OTRA IMAGEN" else "SUBIR IMAGEN DEL QR", color = obberixNavy) {
                    launcher.launch("image/*")
                }

                // Removing is offered only when a code is already stored for this route. The
                // button only raises confirmarQuitar; the confirmation is handled by the caller.
                if (cobroActual != null) {
                    Spacer(Modifier.height(12.dp))
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Pastilla("Quitar QR de $bancoEtiqueta", estadoDesconectado) {
                            confirmarQuitar.value = true
                        }
                    }
                }
            }
        }
    }
}

/**
 * A strip for one payment route inside a point's settings: a thumbnail of the stored code or an
 * outlined QR glyph, the key or a not-uploaded note, and the action buttons.
 */
@Composable
fun FranjaQr(viewModel: MainViewModel, puntoId: Long, ruta: String) {
    val negocio = viewModel.qrNegocio(puntoId) ?: return
    val context = LocalContext.current
    // The first stored code whose route matches is taken; other codes of the business are ignored
    // here.
    val cobro = negocio.qr.firstOrNull { it.ruta == ruta }
    // Nothing to show when the route has neither an uploaded QR nor a pending entry.
    if (cobro == null && negocio.sinQr.none { it.first == ruta }) return

    HorizontalDivider(
        Modifier.padding(vertical = 8.dp),
        thickness = 1.dp,
        color = Color(0xFFE5E7EB)
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 46 dp thumbnail drawn from the real content, so it is the same code the viewer shows.
        if (cobro != null) {
            ImagenCodigoQr(cobro.contenido, Modifier.size(46.dp).clip(RoundedCornerShape(6.dp)))
        } else {
            Box(
                Modifier.size(46.dp).clip(RoundedCornerShape(8.dp))
                    .border(2.dp, obberixNaranjaTexto.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                IconoQr(obberixNaranjaTexto)
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text("QR de cobro", color = textoFuerte, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Text(
                if (cobro != null) "Llave ${cobro.llave}" else "Todavía no lo ha subido",
                color = grisTexto, fontSize = 14.sp
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The tap shares only when cobro is set, building a page with varias false.
        BotonNegro(
            "Compartir QR del negocio",
        ) { cobro?.let { compartirQr(context, LaminaQr(negocio, it, false)) } }
        // The route is passed into the parameter named tokenSesion, and that value is what subirQr
        // receives for both change and add.
        FranjaQrItems(cobro, context, viewModel, negocio, puntoId, ruta)
    }
}

// Buttons of the QR strip: print and change when the business has a QR cobro,
// otherwise a single button to add one.
@Composable
fun FlowRowScope.FranjaQrItems(
    // QR cobro es nullable: un comercio puede no tener ninguno
    cobro: QrCobro?,
    context: Context,
    model: MainViewModel,
    negocio: QrNegocio,
    idNegocio: Long,
    tokenSesion: String,
) {
    // With a stored code the row shows print and change; without one, a single add button. Change
    // and add both call subirQr with the business id and the value passed as tokenSesion.
    if (cobro != null) {
        Pastilla(
            "Imprimir",
            obberixAzulOscuro,
            remember(context, model, negocio, cobro) {
                {
                    // Imprimir el QR de este cobro junto con el nombre del comercio.
                    imprimirQr(context, model.config.servidor, negocio.nombre, cobro)
                }
            },
        )
        // remember is keyed on the inputs, so the callback is recreated only when the model, id or
        // route value changes.
        Pastilla(
            "Cambiar QR",
            obberixNavy,
            remember(model, idNegocio, tokenSesion) {
                { model.subirQr(idNegocio, tokenSesion) }
            },
        )
    } else {
        Pastilla(
            "Agregar QR",
            obberixNaranjaTexto,
            remember(model, idNegocio, tokenSesion) {
                { model.subirQr(idNegocio, tokenSesion) }
            },
        )
    }
}
