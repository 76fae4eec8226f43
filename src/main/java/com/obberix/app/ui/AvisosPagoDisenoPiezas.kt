/*
 * Jetpack Compose pieces for the voice and payment-notice settings screen: a prompt shown off wifi
 * before a voice download, the voice credits, a card for the notice voice and its download state,
 * a card for the payment sound, and one selectable voice row for a FlowRow. State is read from
 * MainViewModel at composition time. For the voice card, estadoVozAv turns vozAvisos and
 * descargaVoz into an EstadoVozAv that ContenidoTarjetaVozAv draws. Taps go back either through
 * caller callbacks (alTerminar, onCambiar, onReintentar, onEscoger) or straight to model methods
 * such as bajarVoz, probarVoz and cambiarModoAviso.
 */
package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.config.ModoAviso
import com.obberix.app.logica.SonidoDePago
import com.obberix.app.speech.SpeechManager
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.DescargaVoz
import com.obberix.app.viewmodel.MainViewModel

/**
 * Gray used for icon tints in LineaAj, the payment-sound description and voice-row subtitles.
 */
private val GrisAv = Color(0xFF475569)

/**
 * Icon and bold text side by side; Alignment.Top and the 1dp top padding keep the 20dp icon level
 * with the first line of wrapped 22sp text.
 */
@Composable
private fun LineaAj(icono: ImageVector, texto: String, color: Color = Diseno.texto) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The icon is decorative, so its null contentDescription lets screen readers read only the
        // text.
        Icon(
            imageVector = icono,
            contentDescription = null,
            modifier = Modifier.padding(top = 1.dp).size(20.dp),
            // With the default text colour the icon is drawn in gray instead
            tint = if (color == Diseno.texto) GrisAv else color
        )
        Text(
            text = texto,
            color = color,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 22.sp
        )
    }
}

/**
 * Orange gradient call-to-action; the caller's modifier comes first so it can size or place the
 * button.
 */
@Composable
private fun BotonPersonalizarAv(modifier: Modifier, onClick: () -> Unit) {
    // The shadow comes before clip so it is not cut off, and clip comes before background and
    // clickable so the gradient and ripple follow the 16dp corners. Padding comes last, so the
    // touch area includes it; heightIn keeps it at least 56dp tall.
    Row(
        modifier = modifier
            .heightIn(min = 56.dp)
            .sombraD(10.dp, RoundedCornerShape(16.dp), Diseno.naranja, 0.28f)
            .clip(RoundedCornerShape(16.dp))
            .background(degradadoNaranja)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Personalizar",
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.width(8.dp))
        // The chevron is decorative; the button is announced by its text and Role.Button.
        Icon(
            imageVector = IconosD.chevron,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}

private val TextoAv = Color(0xFF334155)
/**
 * Amber shared by the no-wifi icon, the "Espera wifi" status and the coin icon of the payment
 * card.
 */
private val AmbarAv = Color(0xFFB45309)

// —— Aviso sin wifi al bajar una voz ———————————————
@Composable
internal fun AvisosPagoDContenido(model: MainViewModel, id: String?, alTerminar: (String) -> Unit) {
    // Null when id is null, the catalog isn't loaded yet, or the id is not in it; the size text
    // below then falls back to 22 MB.
    val voz = id?.let { model.catalogoVoces?.voz(it) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Pale amber circle holding the no-wifi icon.
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFFEF3C7)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(IconosD.sinWifi, null, Modifier.size(30.dp), tint = AmbarAv)
        }
        Text(
            "No está en wifi",
            Modifier.padding(top = 12.dp), color = Diseno.navy,
            fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 27.sp,
        )
        // Example: a catalog voice with megas = 40 reads "Esta voz pesa 40 MB"; an unknown id
        // reads 22 MB.
        Text(
            "Esta voz pesa ${voz?.megas ?: 22} MB. ¿La bajamos con sus datos o espera a tener wifi?",
            Modifier.padding(top = 8.dp), color = TextoAv, fontSize = 16.sp,
            textAlign = TextAlign.Center, lineHeight = 24.sp,
        )
    }
    // This Spacer and the buttons sit outside the Column, so they are emitted straight into
    // whatever layout the caller composes this content in.
    Spacer(Modifier.height(18.dp))
    // Both choices call bajarVoz with the same id and differ only in the Boolean, false for
    // waiting and true for downloading now; both then return to "voces", and with a null id they
    // only navigate.
    BotonesHojaPg(
        "Esperar wifi", "Bajar ahora", rojo = false,
        onEsc = { id?.let { model.bajarVoz(it, false) }; alTerminar("voces") },
        onPri = { id?.let { model.bajarVoz(it, true) }; alTerminar("voces") },
    )
}

// —— Créditos de las voces (atribución CC BY-SA 4.0) —————————
@Composable
internal fun CreditosVoces(alVolver: (String) -> Unit) {
    // Title of the attribution sheet, centred across the full width.
    Text(
        "Créditos de las voces",
        Modifier.fillMaxWidth(), color = Diseno.navy,
        fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 27.sp,
    )
    // Licence attribution text; the wording is fixed and not built from the catalog.
    Text(
        "Las voces de Avisora se entrenaron con las grabaciones Crowdsourced " +
            "high-quality Colombian Spanish de Google (OpenSLR 72), licencia CC BY-SA 4.0. " +
            "Las voces se comparten bajo esa misma licencia.",
        Modifier.padding(top = 12.dp), color = TextoAv, fontSize = 16.sp, lineHeight = 25.sp,
    )
    // Going back always reports the "voces" destination to the caller.
    BotonSecundarioD("Volver", Modifier.padding(top = 16.dp)) {
        alVolver("voces")
    }
}

// —— Tarjeta de cómo avisa ——————

@Composable
internal fun ComoAvisaAv(model: MainViewModel) {
    // The current notice mode is read once per recomposition and handed down with the model.
    val aviso = model.modoAviso
    // Card with 14dp inner padding; its content lambda runs in the card's column.
    TarjetaAj(14.dp) {
        comoAvisaAvContent(aviso, model)
    }
}

/**
 * Status colours of the voice card: green for a usable voice, blue while downloading, red after a
 * failure.
 */
private val VerdeAv = Color(0xFF15803D)
private val AzulAv = Color(0xFF1F71B8)
private val RojoAv = Color(0xFFB91C1C)

/** Cambia el modo de aviso elegido. */
internal fun elegirModoAviso(model: MainViewModel, aviso: ModoAviso) {
    model.cambiarModoAviso(aviso)
}

/**
 * Maps the chosen voice and its download record to the status shown on the voice card.
 */
private fun estadoVozAv(viewModel: MainViewModel): EstadoVozAv {
    val id = viewModel.vozAvisos
    // Solo cuenta la descarga si es de la voz elegida
    val d = viewModel.descargaVoz?.takeIf { it.id == id }
    // Order matters: download phases are checked first, so a running download overrides "Bajada";
    // the phone engine is matched before vozLista; anything left is treated as a failed download.
    // Example: vozAvisos "x" with a record for "x" in BAJANDO at 40 gives "Bajando 40 % …", blue,
    // pct 40. A record for another voice is ignored, so the status comes from vozLista.
    return when {
        d?.fase == DescargaVoz.Fase.BAJANDO ->
            EstadoVozAv("Bajando ${d.pct} % · mientras tanto suena la voz del teléfono", AzulAv, pct = d.pct)
        d?.fase == DescargaVoz.Fase.ESPERA_WIFI ->
            EstadoVozAv("Espera wifi · suena la voz del teléfono", AmbarAv)
        // The phone's own engine needs no download, so it shows as ready in green.
        id == SpeechManager.MOTOR_TELEFONO ->
            EstadoVozAv("La que trae su celular", VerdeAv)
        // Only the final branch sets error, which is what makes the card show the retry button.
        viewModel.vozLista(id) ->
            EstadoVozAv("Bajada · funciona sin internet", VerdeAv)
        else ->
            EstadoVozAv("No se pudo bajar · suena la voz del teléfono", RojoAv, error = true)
    }
}

/**
 * Display name for a voice id: a fixed label for the phone engine, otherwise the catalog's name
 * with gender. It falls back to the raw id when the catalog is missing or has no such voice.
 */
internal fun nombreVozAv(viewModel: MainViewModel, id: String): String =
    if (id == SpeechManager.MOTOR_TELEFONO) "Voz del teléfono"
    else viewModel.catalogoVoces?.voz(id)?.nombreConGenero ?: id

@Composable
internal fun TarjetaVozAv(viewModel: MainViewModel, onCambiar: () -> Unit, onReintentar: (String) -> Unit) {
    // The status is derived once here and passed as a value, so the content composable does not
    // query the download state itself.
    val av = estadoVozAv(viewModel)
    TarjetaAj(padding = 14.dp) {
        // Passes the card column's scope explicitly; onReintentar becomes reintentar and onCambiar
        // becomes abrirVoces.
        ContenidoTarjetaVozAv(av, onReintentar, viewModel, onCambiar, this)
    }
}

// Tarjeta de la voz de los avisos: icono, título, voz actual, botón "Cambiar",
// texto de estado, barra de progreso opcional y botón de reintento en caso de error.
@Composable
internal fun ContenidoTarjetaVozAv(
    av: EstadoVozAv,
    reintentar: (String) -> Unit,
    viewModel: MainViewModel,
    abrirVoces: () -> Unit,
    scope: ColumnScope,
) {
    // Runs the content with the card's ColumnScope as receiver, so its children are laid out by
    // the card column.
    with(scope) {
        // Fila principal: icono · (título + voz actual) · botón "Cambiar".
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // 42dp rounded tile with the voice icon, matching the tile of the payment-sound card.
            Box(Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(Sx.azulClaro),
                contentAlignment = Alignment.Center) {
                Icon(IconosD.personaVoz, null,
                    modifier = Modifier.size(22.dp), tint = AzulAv)
            }
            // weight(1f) gives the title and name all leftover width, pushing "Cambiar" to the end
            // and letting long names wrap instead of squeezing the button.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Voz de los avisos", color = Color(0xFF5B6675),
                    fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
                // Reads vozAvisos at composition, so the name follows any change of voice.
                Text(text = nombreVozAv(viewModel, viewModel.vozAvisos), color = Diseno.navy,
                    fontSize = 17.sp, fontWeight = FontWeight.Black)
            }
            // At least 44dp tall for a usable touch target; clip is before clickable so the ripple
            // has rounded corners, and onClickLabel tells screen readers what the tap does.
            Row(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = abrirVoces,
                        onClickLabel = "Cambiar la voz", role = Role.Button)
                    .padding(start = 10.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text("Cambiar", color = AzulAv, fontSize = 15.sp, fontWeight = FontWeight.Black)
                Icon(IconosD.chevron, null,
                    modifier = Modifier.size(20.dp), tint = AzulAv)
            }
        }
        Text(
            text = av.texto,
            color = av.color, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            lineHeight = 20.sp,
            // Cada cambio de estado se anuncia en directo (Polite).
            modifier = Modifier
                .padding(top = 8.dp)
                .semantics {
                    liveRegion = LiveRegionMode.Polite
                },
        )
        // pct is only set in the BAJANDO branch of estadoVozAv, so the bar appears only during a
        // download.
        av.pct?.let { BarraAv(it, Modifier.padding(top = 8.dp)) }
        // The retry passes vozAvisos as read when the card was composed, which is the voice whose
        // failure is shown.
        if (av.error) ReintentarAv(Modifier.padding(top = 10.dp),
            onClick = { reintentar(viewModel.vozAvisos) })
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// TARJETA "SONIDO DE CADA PAGO": icono, nombre del sonido actual, botón
// “Cambiar” y, debajo, la descripción del sonido.
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun ColumnScope.TarjetaSonidoAvContent(
    pago: SonidoDePago,
    onCambiar: () -> Unit,
) {
    // Declared on ColumnScope so it can only be placed inside a column, such as the card's; the
    // row and the description below stack in it.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pale amber tile with the coin icon, same size and shape as the voice tile.
        Box(
            modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFFEF3C7)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = IconosD.monedas,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = AmbarAv,
            )
        }
        // Same weight trick as the voice card: the name column takes the free width and the button
        // keeps its size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "Sonido de cada pago",
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Color(0xFF5B6675),
            )
            // Name of the current payment sound, taken straight from the SonidoDePago passed in.
            Text(
                pago.nombre,
                fontSize = 17.sp,
                fontWeight = FontWeight.Black,
                color = Diseno.navy,
            )
        }
        // ─── BOTÓN “CAMBIAR” ────────────────────────────────────────────────
        // Grupo compacto texto + flecha, tocable en toda su área.
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClickLabel = "Cambiar el sonido del pago", role = Role.Button, onClick = onCambiar)
                // Holgura pequeña a los lados; menor a la derecha, junto a la flecha.
                .padding(start = 10.dp, end = 4.dp),
        ) {
            Text("Cambiar", fontSize = 15.sp, fontWeight = FontWeight.Black, color = AzulAv)
            Icon(
                imageVector = IconosD.chevron,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = AzulAv,
            )
        }
    }
    // Description below the whole row, spanning the card's width.
    Text(
        pago.descripcion,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        color = GrisAv,
        lineHeight = 20.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Dos filas HERMANAS dentro de un FlowRow horizontal: una con la elección y otra con "Probar",
 * alineada por el CENTRO. Detrás van la barra de avance, el reintento y el aviso sin red.
 */
@Composable
private fun FlowRowScope.filaVozAvItem(nombre: String, codigo: String, activo: Boolean, tono: Color,
                        bloqueado: Boolean, voz: DescargaVoz?, model: MainViewModel,
                        onEscoger: (String) -> Unit, onReintentar: (String) -> Unit,
                        fondo: Color, texto: String, subtitulo: String, estado: String, estadoColor: Color) {
    // Elección (radio + burbuja + nombre), a todo lo ancho; la pastilla azul va aparte.
    Row(
        modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.RadioButton, onClickLabel = "Escoger $nombre") { escogerVozDeFila(onEscoger, codigo) },
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Radio ring drawn by hand: a 7dp navy border on a white 24dp circle looks filled when
        // active; inactive rows get a thin 2dp border.
        Box(Modifier.size(24.dp).clip(CircleShape).background(Color.White)
            .border(if (activo) 7.dp else 2.dp, if (activo) Diseno.navy else Sx.pista, CircleShape))
        // 40dp round badge with the row's short text, coloured by the caller through fondo and
        // tono.
        Box(Modifier.size(40.dp).clip(CircleShape).background(fondo),
            contentAlignment = Alignment.Center) {
            Text(texto, color = tono, fontWeight = FontWeight.Black, fontSize = 15.sp)
        }
        // weight(1f) inside the choice row lets the name, subtitle and status wrap before they
        // push into the badge.
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(1.dp),
            modifier = Modifier.weight(1f)) {
            Text(nombre, fontWeight = FontWeight.Black, fontSize = 17.sp, color = Diseno.navy)
            Text(subtitulo, fontSize = 14.sp, color = GrisAv, lineHeight = 19.sp)
            // Status line coloured by the caller, such as download or ready state.
            Text(estado, fontSize = 13.sp, color = estadoColor, fontWeight = FontWeight.ExtraBold, lineHeight = 18.sp)
        }
    }

    // Prueba de la voz, en pastilla azul.
    Row(
        modifier = Modifier.align(Alignment.CenterVertically).heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
            .border(2.dp, AzulAv, RoundedCornerShape(12.dp)).background(Color.White)
            .clickable(role = Role.Button, onClickLabel = "Probar la voz $nombre") { probeVozFromFila(model, codigo) }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Play icon is decorative; the pill's onClickLabel carries the voice name for screen
        // readers.
        Icon(IconosD.play, null, Modifier.size(14.dp), tint = AzulAv)
        Text("Probar", color = AzulAv, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }

    // Bajada: barra de avance, reintento ante error, o aviso de que probarla necesita red.
    if (voz?.fase == DescargaVoz.Fase.BAJANDO) BarraAv(voz.pct, Modifier.padding(top = 2.dp))
    // Retry shows on an ERROR phase, or when this row is the active voice, not bloqueado, and has
    // no download record. Example: active true, bloqueado false, voz null shows it; the same row
    // with bloqueado true does not.
    if (voz?.fase == DescargaVoz.Fase.ERROR || (activo && !bloqueado && voz == null)) {
        ReintentarAv(onClick = { reintentarVozDeFila(onReintentar, codigo) })
    }
    // probarSinRed holds at most one code, so the warning appears under only the row whose test
    // failed for lack of network.
    if (model.probarSinRed == codigo) {
        Text("Para probarla necesita internet", fontSize = 14.sp, color = Color(0xFF92400E),
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp)).background(Color(0xFFFEF3C7)).padding(horizontal = 10.dp, vertical = 8.dp))
    }
}

// Small callback lambdas of the payment-notice screen that forward a value to a handler or
// update a state holder.

private fun setAvisosStateA(state: MutableState<String>, s: String) {
    // Assigning value to a MutableState makes any composable reading it recompose with the new
    // text.
    state.value = s
}

private fun setAvisosStateB(state: MutableState<String>, s: String) {
    // Same effect as setAvisosStateA; which screen value changes depends only on the state holder
    // passed in.
    state.value = s
}

private fun setAvisosStateC(state: MutableState<String>, s: String) {
    // Same effect again; the three setters differ only in name.
    state.value = s
}

/**
 * Called from a row's radio tap with that row's code, so the handler learns which voice was
 * chosen.
 */
internal fun escogerVozDeFila(
    function: (String) -> Unit,
    s: String,
) {
    function(s)
}

/**
 * Sends the row's code to the view model's test playback; a failure for lack of network is shown
 * through probarSinRed.
 */
internal fun probeVozFromFila(
    model: MainViewModel,
    s: String,
) {
    model.probarVoz(s)
}

/**
 * Called from a row's retry button with that row's code, so the handler knows which download to
 * start again.
 */
internal fun reintentarVozDeFila(
    function: (String) -> Unit,
    s: String,
) {
    function(s)
}
