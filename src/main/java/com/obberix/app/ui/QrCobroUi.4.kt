package com.obberix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---------------------------------------------------------------------------
//  Ventanas
// ---------------------------------------------------------------------------

@Composable
fun VentanasQr(viewModel: MainViewModel) {
    viewModel.visorQr?.let { visor ->
        val laminas = laminasQr(viewModel.qrNegocios, visor.ids)
        // An empty list closes the viewer from an effect rather than during composition, and it
        // keeps VisorQr from running with no pages, where coerceIn(0, -1) would throw.
        if (laminas.isEmpty()) {
            LaunchedEffect(Unit) { viewModel.cerrarVisorQr() }
        } else if (visor.pantallaCompleta) {
            PantallaCompletaQr(viewModel, laminas, visor.indice)
        } else {
            VisorQr(viewModel, laminas, visor.indice)
        }
    }
    // The picker opens only when qrNegocio finds a QR for that business. A null result shows
    // nothing and leaves elegirQrDe set.
    viewModel.elegirQrDe?.let { negocio ->
        viewModel.qrNegocio(negocio)?.let { VentanaElegirQr(viewModel, it) }
    }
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
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The starting page is clamped to the list. For example, indice 5 with 3 sheets opens page 2.
    // Callers must pass a non-empty list.
    val estado = rememberPagerState(
        initialPage = indice.coerceIn(0, laminas.size - 1),
        pageCount = { laminas.size },
    )
    // This is true only when the sheets belong to more than one business. Several sheets of the
    // same business count as one, so no name label or name in the description is shown.
    val varios = laminas.map { it.n.id }.distinct().size > 1
    var verNumero by rememberSaveable { mutableStateOf(false) }
    // This is keyed on the pager state, so there is a single collector. Every page change,
    // including the first page, is reported to the view model.
    LaunchedEffect(estado) {
        snapshotFlow { estado.currentPage }.collect { pagina ->
            viewModel.verQr(pagina)
        }
    }
    // The current page is clamped again so indexing stays inside the list even if currentPage runs
    // past it.
    val lamina = laminas[estado.currentPage.coerceIn(0, laminas.size - 1)]

    Dialog(
        onDismissRequest = viewModel::cerrarVisorQr,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.96f)),
        ) {
            // Below 600 dp high or 420 dp wide, the controls switch to icons and the sheet's top
            // and bottom insets shrink.
            val compacto = maxHeight < 600.dp || maxWidth < 420.dp

            // La lámina ocupa todo, fuera de los botones de control; pulsarla
            // abre leer el QR desde otro teléfono.
            Surface(
                modifier = Modifier.padding(top = if (compacto) 56.dp else 64.dp, bottom = if (compacto) 84.dp else 98.dp),
                shape = MaterialTheme.shapes.extraLarge,
                color = Color.Black.copy(alpha = 0.28f),
                contentColor = Color.White,
            ) {
                // The pager does the paging, so the inner image swipe is off. Its arrows animate
                // exactly one page, and they are enabled only when a neighbouring page exists.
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
                                // The business name is part of the description only when several
                                // businesses are shown, matching the visible label below.
                                contentDescription =
                                    if (varios) "QR de cobro de ${laminas[pagina].n.nombre}; abre el número para léelo desde otro teléfono"
                                    else "QR de cobro; abre el número para léelo desde otro teléfono"
                            },
                    )
                }
            }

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
                    // Share, save and full screen act on the page currently shown. Share and save
                    // wrap that single sheet in a list.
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
            // The label's bottom padding is 56 dp in compact layouts. Otherwise it is 72 dp when
            // there is more than one page and 24 dp for a single page.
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

    // The number window opens over the viewer and survives recreation through rememberSaveable.
    // Dismissing it clears the flag and leaves the viewer open.
    if (verNumero) {
        VentanaNumeroQr(lamina) { verNumero = false }
    }
}

/** La lámina dibujada como la imagen que se comparte; null mientras se dibuja. */
private val LaminaQr.foto: ImageBitmap?
    @Composable get() {
        val context = LocalContext.current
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
    var arrastre by remember { mutableFloatStateOf(0f) }
    Box(
        modifier.fillMaxSize().then(
            if (!swipeEnabled) Modifier else Modifier.pointerInput(hayAnterior, hayPosterior) {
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
        if (foto == null) CircularProgressIndicator(color = Color.White)
        else Image(foto, null, imageModifier.fillMaxSize().clickable(onClick = onClick), contentScale = ContentScale.Fit)
        if (hayAnterior) IconButton(onAnterior, Modifier.align(Alignment.CenterStart)) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Anterior", tint = Color.White)
        }
        if (hayPosterior) IconButton(onPosterior, Modifier.align(Alignment.CenterEnd)) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Siguiente", tint = Color.White)
        }
    }
}
