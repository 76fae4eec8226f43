/*
 * Builds the Compose screen where this phone's payment alerts are set up: the alert mode (voice,
 * sound only or silence), the payment sound, the TTS voice, its speed and what the spoken phrase
 * says. AvisosPagoD owns the screen state. `seleccion` names the open bottom sheet ("sonidos",
 * "datos", "voces", "creditos", or "" for none), and `porBajar` holds the voice id waiting for a
 * download. Taps from the cards and sheets are turned into MainViewModel calls. The cards read
 * their values from the view model each time they compose, and which sections appear depends on
 * `modoAviso`. Two non-UI helpers support this: probarAvisoD asks PagoService to play a sample and
 * returns a status line, which the screen shows for 2800 ms; vozQueSuena resolves the chosen
 * catalog voice, or returns null to fall back to the phone's own voice.
 */
package com.obberix.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.config.ModoAviso
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.logica.SonidoDePago
import com.obberix.app.logica.SonidosPago
import com.obberix.app.logica.VozObberix
import com.obberix.app.service.PagoService
import com.obberix.app.speech.SpeechManager
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.DescargaVoz
import com.obberix.app.viewmodel.MainViewModel

/**
 * These colours are private to this file and shared by its cards, sheets and status labels. The
 * three mode visuals use them consistently in CardSuenanAj and comoAvisaAvContent: VerdeAv for
 * voice, AmbarAv for sound only, GrisAv for silence.
 */
private val GrisAv = Color(0xFF475569)   // gris de letra secundaria
private val TextoAv = Color(0xFF334155)    // tinta oscura
/**
 * Also marks the "ready" states of a voice row in FilaVozAv, both for the phone voice and for a
 * downloaded one.
 */
private val VerdeAv = Color(0xFF15803D)
/**
 * Accent for the progress bar, the dashed preview quote, the Probar outline buttons and the
 * "downloading" state of a voice row.
 */
private val AzulAv = Color(0xFF1F71B8)   // azul de acento
private val AmbarAv = Color(0xFFB45309)  // ámbar de acento
/**
 * Used by ReintentarAv and by the failed-download state of a voice row.
 */
private val RojoAv = Color(0xFFB91C1C)

/** Toca la muestra con el modo de aviso guardado (sonido y/o voz). Devuelve lo que sonó,
 *  o null si los avisos no están activos, para mostrarlo en el teléfono. */
fun probarAvisoD(contexto: Context, viewModel: MainViewModel): String? {
    // The running check comes first. When the service is not running, the user gets a toast and
    // the caller receives null, so the screen adds no notice of its own and no intent is sent.
    if (!PagoService.enMarcha) {
        Toast.makeText(contexto, "Los avisos no están activos en este celular.", Toast.LENGTH_LONG).show()
        return null
    }
    // Silence returns a message without contacting the service, so nothing plays in that mode.
    if (viewModel.modoAviso == ModoAviso.SILENCIO) {
        return "En silencio: el pago solo se vería en la pantalla"
    }
    // The sample phrase travels as the "texto" extra of a PROBAR_SONIDO intent; what is actually
    // played is decided by PagoService, not here.
    contexto.startService(
        Intent(contexto, PagoService::class.java)
            .setAction("com.obberix.app.PROBAR_SONIDO")
            .putExtra("texto", viewModel.fraseMuestra)
    )
    // The returned line reflects only the mode. For example, with a stored sound named "Caja",
    // MONEDAS gives "Sonando: Caja" and VOZ gives "Sonando: Caja y la voz".
    val sonido = SonidosPago.de(viewModel.sonidoPago).nombre
    return if (viewModel.modoAviso == ModoAviso.MONEDAS) "Sonando: $sonido"
    else "Sonando: $sonido y la voz"
}

/** La voz de TTS elegida para los avisos. Devuelve null si se usa la del celular
 *  o si la guardada no está lista, para que caiga a la voz del teléfono. */
internal fun vozQueSuena(viewModel: MainViewModel): VozObberix? {
    // Both conditions lead to null. A stored voice that vozLista reports as not ready returns
    // null, and so does the phone engine id. Callers then print "Voz del teléfono" instead of a
    // catalog name.
    val nombre = viewModel.vozAvisos
    if (!viewModel.vozLista(nombre) || nombre == SpeechManager.MOTOR_TELEFONO) return null
    // A catalog that has not loaded yet (null), or one without this id, also yields null through
    // the safe calls.
    return viewModel.catalogoVoces?.voz(nombre)
}

// ── Pantalla: cómo le avisamos al cobrar ─────────────────────────────────────

/**
 * Resumen de cómo suenan los pagos según el modo de aviso elegido, con los
 * botones para probar el aviso y para personalizarlo.
 */
@Composable
fun CardSuenanAj(viewModel: MainViewModel, onProbar: () -> Unit, onPersonalizar: () -> Unit) {
    // The mode is read once per composition. `silencio` then drives the warm background, the
    // thicker 2 dp border and whether the Probar button appears.
    val modo = viewModel.modoAviso
    val silencio = modo == ModoAviso.SILENCIO
    // The same shape is handed to sombraD, clip and border so the shadow, the fill and the outline
    // all follow the 22 dp corners. sombraD comes before clip, so what it draws is not cut by that
    // clip.
    val forma = RoundedCornerShape(22.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .sombraD(6.dp, forma, alpha = 0.1f)
            .clip(forma)
            .background(if (silencio) Color(0xFFFFF5F0) else Color.White)
            .border(
                if (silencio) 2.dp else 1.dp,
                if (silencio) Color(0xFFF5B9A0) else Diseno.bordeTarjeta,
                forma
            )
            .padding(16.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The `else` branch covers SILENCIO and gives the grey muted icon; VOZ and MONEDAS get
            // their own colour and icon.
            val (color, icono) = when (modo) {
                ModoAviso.VOZ -> VerdeAv to IconosD.bocina
                ModoAviso.MONEDAS -> AmbarAv to IconosD.monedas
                else -> GrisAv to IconosD.silencio
            }
            Box(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(color),
                contentAlignment = Alignment.Center
            ) {
                Icon(icono, null, Modifier.size(24.dp), tint = Color.White)
            }
            // weight(1f) lets the title take the width left after the 48 dp icon box and wrap
            // there instead of pushing the row wider.
            Text(
                "C\u00f3mo suenan sus pagos",
                Modifier.weight(1f),
                color = Diseno.navy,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 24.sp
            )
        }
        Column(
            Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each mode yields one or two summary lines. For VOZ with no ready catalog voice, the
            // first line reads "Con voz · Voz del teléfono · " followed by the speed text.
            when (modo) {
                ModoAviso.SILENCIO -> LineaAj(
                    IconosD.silencio,
                    "Sus pagos no suenan en este celular",
                    Color(0xFF9A3412)
                )
                ModoAviso.VOZ -> {
                    val nombre = vozQueSuena(viewModel)?.nombre ?: "Voz del tel\u00e9fono"
                    LineaAj(IconosD.bocina, "Con voz \u00b7 $nombre \u00b7 ${viewModel.velocidadVoz.texto}")
                    LineaAj(IconosD.burbuja, "Dice: \u201c${viewModel.fraseMuestra}\u201d")
                }
                ModoAviso.MONEDAS -> LineaAj(
                    IconosD.monedas,
                    "Solo el sonido: ${SonidosPago.de(viewModel.sonidoPago).nombre}"
                )
            }
        }
        // Both buttons use weight(1f). They split the row in halves when Probar is shown; in
        // silence Personalizar is the only weighted child and takes the full width.
        Row(
            Modifier
                .padding(top = 16.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // En silencio no hay nada que probar
            if (!silencio) {
                BotonSecundarioD("Probar", Modifier.weight(1f), icono = IconosD.play, onClick = onProbar)
            }
            BotonPersonalizarAv(Modifier.weight(1f), onPersonalizar)
        }
    }
}

@Composable
private fun LineaAj(icono: ImageVector, texto: String, color: Color = Diseno.navy) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            icono,
            null,
            Modifier.size(18.dp).padding(top = 2.dp),
            color
        )
        Text(
            texto,
            Modifier.padding(start = 8.dp),
            color,
            14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Three stacked layers inside one Box, where later children draw above earlier ones: a dark base,
 * the gradient face with the label, then a transparent layer that takes the tap.
 */
@Composable
private fun BotonPersonalizarAv(
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Botón con relieve en el tono del ícono.
    // ANATOMÍA de botón 3D: base de la sombra + cara + tope-brillo + borde.
    val claro = Color(0xFFEEF2E5)      // tope-brillo
    val oliva = Color(0xFFE1E8D9)      // la cara
    val oscuro = Color(0xFF6E7A55)     // el color del ícono — la BASE de la sombra
    val olivaBorde = Color(0xFF5A6245) // contorno oscuro
    // One corner radius for every layer and for the outer shadow, so their outlines coincide.
    val r = 12.dp
    // The same 3 dp sets both the outer shadow and the start/bottom inset of the dark base.
    val sombra = 3.dp
    // The caller's modifier (a weight in CardSuenanAj) sizes the button. The base uses
    // matchParentSize, so it takes the Box's size without affecting it.
    Box(
        modifier = modifier.sombraD(sombra, RoundedCornerShape(r), Color(0xFF000000), 0.18f)
    ) {
        // la base 3D, detrás de la cara
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = sombra, bottom = sombra)
                .clip(RoundedCornerShape(r))
                .background(oscuro)
        )
        // The face runs a vertical gradient from the light top colour to the olive face, and draws
        // a 1.6 dp dark outline on the rounded shape.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(r))
                .background(Brush.verticalGradient(listOf(claro, oliva)))
                .border(1.6.dp, olivaBorde, RoundedCornerShape(r)),
            contentAlignment = Alignment.Center
        ) {
            // The label spans the full width with 10 dp side padding so centred text wraps inside
            // the button instead of touching the border.
            Text(
                "Personalizar",
                color = Color(0xFF15213A),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)
            )
        }
        // This empty Box is the last child, so it sits above the face and the label and catches
        // taps over the whole button area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable { onClick() }
        )
    }
}

/**
 * The payment-alerts screen. It is a scrolling list of sections chosen by mode, a short notice
 * pinned to the bottom, and at most one bottom sheet chosen by `seleccion`.
 */
@Composable
fun AvisosPagoD(
    viewModel: MainViewModel,
    onVolver: () -> Unit,
    onNombreNegocio: () -> Unit
) {
    val context = LocalContext.current
    // The open sheet is kept with rememberSaveable, so it stays open across configuration changes;
    // "" means no sheet.
    var seleccion by rememberSaveable { mutableStateOf("") }
    // Id of the voice the user tried to choose while it could not be used yet. The "datos" sheet
    // receives it to offer the download.
    var porBajar by rememberSaveable { mutableStateOf("") }
    // Aviso corto que se muestra abajo de la pantalla.
    var avisoCorto by remember { mutableStateOf<String?>(null) }
    // La línea se apaga sola.
    LaunchedEffect(avisoCorto) {
        // The effect is keyed on the text. A different message restarts the 2800 ms timer, but
        // setting the same string again while it is shown does not, because the key is unchanged.
        if (avisoCorto != null) {
            kotlinx.coroutines.delay(2800)
            avisoCorto = null
        }
    }
    // El aviso de voz del modelo se muestra como aviso corto y se consume.
    LaunchedEffect(viewModel.avisoVoz) {
        // The message is copied and then cleared in the view model, so each one is shown once.
        // Clearing changes the key, and the relaunch with null does nothing.
        if (viewModel.avisoVoz != null) {
            avisoCorto = viewModel.avisoVoz
            viewModel.avisoVoz = null
        }
    }

    // Vuelve a intentar con la voz indicada.
    fun reintentar(voz: String) {
        // escogerVoz reports whether the voice could be chosen. On false, the id is kept in
        // `porBajar` and the download sheet opens; on true, nothing else happens here.
        if (!viewModel.escogerVoz(voz)) { porBajar = voz; seleccion = "datos" }
    }

    // The content sits in a Box so the short notice can be aligned over the bottom of the list.
    Box(Modifier.fillMaxSize().background(Diseno.fondo)) {
        Column(Modifier.fillMaxSize()) {
            EncabezadoPantalla("Avisos de pago", IconosD.bocina, onVolver, tamano = 26) { }

            // weight(1f) gives the scrolling part all the height below the header, and the bottom
            // padding keeps the last card clear of the notice area.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 12.dp, end = 12.dp, bottom = 24.dp)
            ) {
                SectitAj("Cómo avisa", IconosD.bocina)
                ComoAvisaAv(viewModel)

                // The sections grow with the mode. Silence shows only the mode picker, sound only
                // adds the sound card, and voice also adds voice, speed, phrase and preview.
                if (viewModel.modoAviso != ModoAviso.SILENCIO) {
                    SectitAj("Sonido del pago", IconosD.monedas)
                    TarjetaSonidoAv(viewModel) { seleccion = "sonidos" }
                }

                if (viewModel.modoAviso == ModoAviso.VOZ) {
                    SectitAj("Voz", IconosD.personaVoz)
                    TarjetaVozAv(
                        viewModel,
                        { seleccion = "voces" },
                        ::reintentar
                    )

                    SectitAj("Velocidad", IconosD.velocidad)
                    TarjetaAj(14.dp) { contenidoVelocidad(viewModel) }

                    SectitAj("Qué dice el aviso", IconosD.burbuja)
                    QueDiceAv(viewModel, onNombreNegocio)

                    SectitAj("Así suena", IconosD.play)
                    // Only a non-null result becomes the bottom notice. When the service is not
                    // running, probarAvisoD has already shown a toast and returns null.
                    AsiSuenaAv(viewModel) { probarAvisoD(context, viewModel)?.let { avisoCorto = it } }
                }
            }
        }
        // Drawn after the Column, so the notice appears above the scrolling content.
        avisoCorto?.let { AvisoCortoD(it, Modifier.align(Alignment.BottomCenter)) }
    }

    // ── Hojas ──────────────────────────────────────────────────────────────────────
    when (seleccion) {
        "sonidos" -> HojaPg(
            "Sonido del pago",
            { seleccion = "" }
        ) {
            // Finishing the sound sheet clears `seleccion`, which removes the sheet on the next
            // composition.
            HojaSonidosAv(viewModel) { seleccion = "" }
        }
        "datos" -> HojaPg(
            "Bajar la voz sin wifi",
            { seleccion = "" }
        ) {
            // The download sheet gets the pending voice id and may set `seleccion` to any key,
            // including "" to close or another sheet's key.
            AvisosPagoDContenido(viewModel, porBajar) { seleccion = it }
        }
        "voces" -> HojaPg(
            "Voz de los avisos",
            { seleccion = "" }
        ) {
            // Both choosing and retrying go through `reintentar`, so picking a voice that is not
            // ready leads to the download sheet. The credits link swaps this sheet for the credits
            // one.
            HojaVocesAv(viewModel, ::reintentar, ::reintentar, { seleccion = "creditos" }, { seleccion = "" })
        }
        "creditos" -> HojaPg(
            "Créditos de las voces",
            { seleccion = "" }
        ) {
            // The credits sheet sets `seleccion` itself, either back to another sheet or to "" to
            // close.
            CreditosVoces { seleccion = it }
        }
    }
}

/** Las velocidades de la voz, una caja por velocidad, y desde cuándo vale el cambio. */
@Composable
internal fun ColumnScope.contenidoVelocidad(model: MainViewModel) {
    // One equal-width box per VelocidadVoz entry, in declaration order. The selected box is filled
    // navy with white text; the others are white with navy text and the same 2 dp border.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A tap calls cambiarVelocidadVoz with that entry. Role.RadioButton tells accessibility
        // services the boxes form a single choice.
        VelocidadVoz.entries.forEach { voz ->
            val seleccionada = model.velocidadVoz == voz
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
    // Reminds the user that a speed change applies starting with the next payment.
    Text(
        "Vale desde el siguiente pago.",
        modifier = Modifier.padding(top = 8.dp),
        color = GrisAv,
        fontSize = 15.sp,
    )
}

@Composable
internal fun ColumnScope.comoAvisaAvContent(aviso: ModoAviso, model: MainViewModel) {
    // The three options come from a list of (mode, (title, detail), (colour, icon)) triples, so
    // adding an option means adding one triple. A tap on any row hands its mode to
    // elegirModoAviso.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Cada opción: modo, (título, detalle) y (color, icono).
        listOf(
            Triple(ModoAviso.VOZ, "Con voz" to "Suena el sonido del pago y la voz dice el valor y quién pagó.", VerdeAv to IconosD.bocina),
            Triple(ModoAviso.MONEDAS, "Solo el sonido" to "Suena el sonido del pago, sin voz.", AmbarAv to IconosD.monedas),
            Triple(ModoAviso.SILENCIO, "En silencio" to "No suena nada: el pago solo aparece en la pantalla.", GrisAv to IconosD.silencio),
        ).forEach { (opcion, textos, visual) ->
            val seleccionado = aviso == opcion
            // The selected row gets a 4 dp translucent blue halo with 20 dp corners outside the 2
            // dp padding, then its own 18 dp clipped card. The halo therefore rings the card
            // instead of being cut by it.
            val forma = RoundedCornerShape(18.dp)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (seleccionado) Modifier.border(4.dp, AzulAv.copy(alpha = 0.14f), RoundedCornerShape(20.dp)) else Modifier,
                    )
                    .padding(2.dp)
                    .clip(forma)
                    .background(if (seleccionado) Sx.azulClaro else Color.White)
                    .border(2.dp, if (seleccionado) Diseno.navy else Diseno.bordeCampo, forma)
                    .clickable(role = Role.RadioButton) { elegirModoAviso(model, opcion) }
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(visual.first),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(visual.second, null, modifier = Modifier.size(22.dp), tint = Color.White)
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(textos.first, color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    Text(textos.second, color = TextoAv, fontSize = 15.sp, lineHeight = 21.sp)
                }
                // The fake radio is a 26 dp white circle. An 8 dp navy border makes it read as a
                // filled ring when selected, against a 2 dp outline when not.
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(if (seleccionado) 8.dp else 2.dp, if (seleccionado) Diseno.navy else Sx.pista, CircleShape),
                )
            }
        }
    }
    // Shown for any mode other than VOZ, pointing out that the setting applies only to this phone.
    if (aviso != ModoAviso.VOZ) {
        Row(
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFFFF1EA))
                .border(1.dp, Color(0xFFFBD5C5), RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(IconosD.info, null, modifier = Modifier.size(20.dp), tint = Color(0xFF9A3412))
            Text(
                "La voz está apagada solo en este celular. Los demás celulares del negocio siguen igual.",
                color = Color(0xFF9A3412), fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp,
            )
        }
    }
}

// Mini-barra de progreso: una barra redondeada rellenándose a `pct`% (limitado a 0..100).
@Composable
internal fun BarraAv(pct: Int, modifier: Modifier = Modifier) {
    // The fill width is pct clamped to 0..100 and divided by 100. For example, 42 fills 0.42 of
    // the track, 150 fills it completely and -5 leaves it empty.
    Box(modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))
        .background(Color(0xFFE2E8F0))) {
        Box(Modifier.fillMaxWidth(fraction = pct.coerceIn(0, 100) / 100f).fillMaxHeight()
            .clip(RoundedCornerShape(4.dp)).background(AzulAv))
    }
}

// Botón “Reintentar” rojo con borde.
@Composable
internal fun ReintentarAv(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The whole 44 dp-minimum row is the click target, with Role.Button for accessibility. Red
    // text and border on a pale red fill mark it as the action after a failure.
    Row(modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
        .background(Color(0xFFFEF2F2)).border(2.dp, RojoAv, RoundedCornerShape(12.dp))
        .clickable(role = Role.Button, onClick = onClick),
        Arrangement.Center, Alignment.CenterVertically) {
        Icon(IconosD.reintentar, null, Modifier.size(16.dp), tint = RojoAv)
        Spacer(Modifier.width(8.dp))
        Text("Reintentar", color = RojoAv, fontSize = 15.sp, fontWeight = FontWeight.Black)
    }
}

// Tarjeta que muestra qué dice el aviso sobre el negocio.
@Composable
internal fun QueDiceAv(model: MainViewModel, onNombreNegocio: () -> Unit) {
    // Con más de un negocio que suena en el aviso, la tarjeta pasa a modo múltiple.
    val negocios = model.negociosQueSuenan
    // More than one business name switches the texts to the mixed wording below; one name or none
    // does not.
    val multiple = negocios.size > 1
    // The flag is read once here and passed down, so the switch row and the texts under it show
    // the same value within a composition.
    val decirNegocio = model.decirNegocio
    TarjetaAj(padding = 0.dp) {
        QueDiceAvContent(model, decirNegocio, multiple, negocios, onNombreNegocio)
    }
}

@Composable
internal fun ColumnScope.QueDiceAvContent(model: MainViewModel, decirNegocio: Boolean, mezclados: Boolean, nombresRaro: List<String>, onVoz: () -> Unit) {
    // Decir el nombre del cliente (opcional).
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        // The toggle passes the negation of the current value, so each tap flips it.
        FilaInterruptorAv("Decir quién pagó", model.decirQuien) { model.cambiarDecirQuien(!model.decirQuien) }
        Text("Si lo apaga, no se oye el nombre del cliente", fontSize = 15.sp, color = GrisAv, modifier = Modifier.padding(top = 6.dp), lineHeight = 22.sp)
    }
    // A 1 dp full-width line separates the two switch groups inside the same card.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFFE1E8EF)))

    // Decir el negocio: con varios negocios en el mismo celular, la app anuncia
    // de cuál es cada pago. Apagado, se advierte que no sabrá de qué negocio es.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        // The parameter value is negated, not re-read from the model, matching what the switch
        // displays.
        FilaInterruptorAv("Decir el negocio", decirNegocio) { model.cambiarDecirNegocio(!decirNegocio) }
        if (decirNegocio) {
            if (mezclados) {
                Text("Este celular avisa de ${nombresRaro.size} negocios: así sabe de cuál es cada pago.", fontSize = 15.sp, color = GrisAv, lineHeight = 22.sp, modifier = Modifier.padding(top = 6.dp))
            }
            if (nombresRaro.isNotEmpty()) {
                // With ["A", "B", "C"] this reads "Dirá: A, B o C, según el negocio"; with ["A",
                // "B"] it reads "Dirá: A o B, según el negocio"; with ["A"] it reads "Dirá: A".
                // The isNotEmpty guard keeps `[0]` and `last()` from running on an empty list.
                Text("Dirá: " + if (mezclados) nombresRaro.dropLast(1).joinToString(", ") + " o " + nombresRaro.last() + ", según el negocio" else nombresRaro[0], fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Diseno.texto, lineHeight = 22.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // Enlace para cambiar cómo se dice el nombre: solo para el dueño y
            // solo si algún punto tiene nombre de voz.
            if (model.esDueno && model.puntos.any { it.conNombreVoz }) {
                // The row is at least 40 dp tall and is clickable as a button.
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
                    Icon(IconosD.chevron, null, tint = AzulAv, modifier = Modifier.size(18.dp))
                }
            }
        } else if (mezclados) {
            // Only a phone with several businesses and the switch off gets this warning; with one
            // business, turning it off shows nothing extra.
            Text("No sabrá de qué negocio es cada pago", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Diseno.naranjaLetra, lineHeight = 22.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/** Fila de interruptor a todo el ancho: rótulo a la izquierda, interruptor a la derecha; toda la fila se puede pulsar. */
@Composable
internal fun FilaInterruptorAv(texto: String, encendido: Boolean, onCambio: () -> Unit) {
    // The same onCambio is wired to the whole row and to InterruptorAj, so tapping the label or
    // the switch does the same thing. The row carries Role.Switch and the label as its click
    // label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = texto,
                role = Role.Switch,
                onClick = onCambio,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = texto,
            modifier = Modifier.weight(1f),
            color = Diseno.navy,
            fontSize = 17.sp,
            lineHeight = 22.sp,
            fontWeight = FontWeight.Black,
        )
        InterruptorAj(encendido = encendido, descripcion = texto, onCambio = onCambio)
    }
}

/** Vista previa del aviso: frase de muestra, sonido previo, botón para probar y voz con su velocidad. */
@Composable
internal fun AsiSuenaAv(viewModel: MainViewModel, onProbar: () -> Unit) {
    // The preview card stacks the sample phrase, the sound that plays first, a Probar button and
    // the voice/speed line.
    TarjetaAj(padding = 14.dp) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Diseno.fondo)
                .drawBehind {
                    // The dashed border is drawn by hand and inset by half the stroke width so the
                    // stroke is not cut at the edges. With a 2 dp stroke, the rectangle starts at
                    // 1 dp and is 2 dp smaller in each dimension. The dashes run 6 dp on and 4 dp
                    // off.
                    val anchoPx = 2.dp.toPx()
                    drawRoundRect(
                        color = Color(0xFFB9C9D8),
                        topLeft = Offset(anchoPx / 2f, anchoPx / 2f),
                        size = Size(size.width - anchoPx, size.height - anchoPx),
                        cornerRadius = CornerRadius(18.dp.toPx()),
                        style = Stroke(
                            width = anchoPx,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                        ),
                    )
                }
                .semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            // The large opening quote sits at the Box's top-start. The phrase below it is padded
            // 50 dp from the start to clear it, and only the closing quote is appended to the
            // phrase text.
            Text(
                text = "“",
                modifier = Modifier.padding(start = 14.dp, top = 6.dp),
                color = AzulAv,
                fontSize = 46.sp,
                lineHeight = 46.sp,
                fontWeight = FontWeight.Black,
            )
            // The polite live region on the Box lets screen readers announce the phrase when it
            // changes.
            Text(
                text = viewModel.fraseMuestra + "”",
                modifier = Modifier.padding(start = 50.dp, top = 18.dp, end = 18.dp, bottom = 18.dp),
                color = Diseno.texto,
                fontSize = 19.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        // Names the sound that plays before the voice.
        Text(
            text = "Antes de la voz suena: ${SonidosPago.de(viewModel.sonidoPago).nombre}.",
            modifier = Modifier.padding(top = 8.dp),
            color = GrisAv,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )

        BotonPrincipalGrandeAv(
            texto = "Probar",
            modifier = Modifier.padding(top = 12.dp),
            onClick = onProbar,
        )

        // Falls back to the phone voice under the same rules as vozQueSuena. The speed text is
        // lower-cased to read inside the sentence, as in "velocidad normal" if the speed text is
        // "Normal".
        val vozElegida = vozQueSuena(viewModel)?.nombre ?: "la voz del teléfono"
        val velocidad = viewModel.velocidadVoz.texto.lowercase()
        Text(
            text = "Con $vozElegida · velocidad $velocidad",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            color = GrisAv,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
internal fun BotonPrincipalGrandeAv(texto: String, modifier: Modifier, onClick: () -> Unit) {
    val forma = RoundedCornerShape(16.dp)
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
    // Resolves the stored sound id into its SonidoDePago and passes it, together with onCambiar,
    // to the card content; on the screen, onCambiar opens the "sonidos" sheet.
    val pago = SonidosPago.de(model.sonidoPago)
    TarjetaAj(padding = 14.dp) {
        TarjetaSonidoAvContent(pago, onCambiar)
    }
}

// Pantallas de los avisos de pago.

// Hoja para escoger el sonido de los pagos en este celular.
@Composable
internal fun HojaSonidosAv(model: MainViewModel, onListo: () -> Unit) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text("Sonido del pago",
            modifier = Modifier.fillMaxWidth(),
            color = Diseno.navy, fontSize = 22.sp, lineHeight = 27.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        Text("Escoja el sonido de cada pago en este celular. Toque ▶ Probar para oírlo.",
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            color = GrisAv, fontSize = 15.sp, lineHeight = 22.sp, textAlign = TextAlign.Center)
        Column(
            modifier = Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SonidosPago.TODOS.forEach { pago ->
                val elegido = model.sonidoPago == pago.id
                // The selected row is drawn with the light blue fill and a navy border; the others
                // are white with the field border colour.
                val forma = RoundedCornerShape(16.dp)
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(forma)
                        .background(if (elegido) Sx.azulClaro else Color.White)
                        .border(if (elegido) 2.dp else 2.dp,
                            if (elegido) Diseno.navy else Diseno.bordeCampo, forma)
                        .padding(start = 12.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Decidir es UNA cosa (tocar la fila); Probar es OTRA (un botón).
                    val nombreSonido = pago.nombre
                    // The weighted inner Row is the choice target, so a tap anywhere on the
                    // indicator, icon or texts chooses the sound. Its click label names the sound
                    // for accessibility.
                    Row(
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(
                                onClickLabel = "Escoger $nombreSonido",
                                role = Role.RadioButton,
                            ) { hojaSonidosAvEscoger(model, pago) },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // El control es la FILA entera; el indicador es
                        // solo puntero visual, sin RadioButton.
                        Box(modifier = Modifier.size(24.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .border(if (elegido) 7.dp else 2.dp,
                                if (elegido) Diseno.navy else Sx.pista, CircleShape))
                        Box(modifier = Modifier.size(40.dp).clip(CircleShape)
                            .background(Color(0xFFFEF3C7)), contentAlignment = Alignment.Center) {
                            Icon(IconosD.monedas, null, tint = AmbarAv, modifier = Modifier.size(20.dp))
                        }
                        Column(modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(pago.nombre, color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black, lineHeight = 22.sp)
                            Text(pago.descripcion, color = GrisAv, fontSize = 14.sp, lineHeight = 19.sp)
                        }
                    }
                    // The Probar button is a separate clickable, at least 44 dp tall, so tapping
                    // it plays the sound without changing the choice.
                    Row(
                        modifier = Modifier.heightIn(min = 44.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(2.dp, AzulAv, RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .clickable(
                                onClickLabel = "Probar el sonido $nombreSonido",
                                role = Role.Button,
                            ) { hojaSonidosAvProbar(model, pago) }
                            .padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(IconosD.play, null, tint = AzulAv, modifier = Modifier.size(14.dp))
                        Text("Probar", color = AzulAv, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    }
                }
            }
        }
        // A choice applies to this phone only, starting with the next payment.
        Text("Se escoge en cada celular. Vale desde el siguiente pago.",
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            color = GrisAv, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
        // Listo only calls onListo; the choice has already been saved by the row tap.
        BotonSecundarioD("Listo", Modifier.padding(top = 10.dp), onClick = onListo)
    }
}

/**
 * Thin wrapper that saves the sound by its id.
 */
fun hojaSonidosAvEscoger(model: MainViewModel, pago: SonidoDePago) {
    model.escogerSonido(pago.id)
}

/**
 * Thin wrapper that plays the sound by its id.
 */
fun hojaSonidosAvProbar(model: MainViewModel, pago: SonidoDePago) {
    model.probarSonido(pago.id)
}

// ============================================================================
// HojaVoces — elegir la voz de los AVISOS
// ============================================================================
@Composable
internal fun HojaVocesAv(
    model: MainViewModel,
    onEscoger: (String) -> Unit,
    onReintentar: (String) -> Unit,
    onCreditos: () -> Unit,
    onListo: () -> Unit,
) {
    // The scroll state is remembered so the list keeps its position across recompositions.
    val scroll = rememberScrollState()
    val catalogo = model.catalogoVoces
    val descarga = model.descargaVoz
    // With no catalog loaded, the list is empty and only the phone-voice row appears.
    val voces = catalogo?.voces ?: emptyList()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scroll),
    ) {
        Text(
            text = "Voz de los avisos",
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 27.sp,
            color = Diseno.navy,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            text = "Escoja la voz que dice sus pagos en este celular. Toque ▶ Probar para oírla.",
            fontSize = 15.sp,
            lineHeight = 22.sp,
            color = GrisAv,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
        )

        Column(
            modifier = Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 1) Voz del teléfono: la que ya trae el celular, sin voz del catálogo.
            FilaVozAv(
                model = model,
                id = SpeechManager.MOTOR_TELEFONO,
                nombre = "Voz del teléfono",
                tipo = "La de hoy, ya viene en su celular",
                ini = "Tel",
                fondo = Color(0xFFE2E8F0),
                tinta = GrisAv,
                voz = null,
                onEscoger = onEscoger,
                onReintentar = onReintentar,
            )
            // 2) Voces del catálogo, en el orden en que llegan.
            voces.forEach { v ->
                val esMujer = v.genero.equals("mujer", ignoreCase = true)
                // Any gender other than "mujer" (compared ignoring case) gets the blue colours.
                // The badge shows the first character of the name, which is empty for an empty
                // name.
                FilaVozAv(
                    model = model,
                    id = v.id,
                    nombre = v.nombre,
                    tipo = v.descripcion,
                    ini = v.nombre.take(1),
                    fondo = if (esMujer) Color(0xFFFCE7F3) else Color(0xFFDBEAFE),
                    tinta = if (esMujer) Color(0xFFBE185D) else Color(0xFF1D4ED8),
                    voz = v,
                    onEscoger = onEscoger,
                    onReintentar = onReintentar,
                )
            }
        }

        // Aviso mientras una voz se está bajando (no se muestra si la descarga falló).
        descarga?.let { d ->
            if (d.fase != DescargaVoz.Fase.ERROR) {
                // The note appears for any download phase except ERROR, and it does not depend on
                // which voice is downloading.
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Sx.azulClaro)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        imageVector = IconosD.bajar,
                        contentDescription = null,
                        tint = Sx.infoTexto,
                        modifier = Modifier
                            .padding(top = 1.dp)
                            .size(20.dp),
                    )
                    Text(
                        text = "Se baja una sola vez y después funciona sin internet. " +
                            "Mientras baja, sus pagos siguen sonando con la voz del teléfono.",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 22.sp,
                        color = Sx.infoTexto,
                    )
                }
            }
        }

        // Reminds the user that the voice is chosen per phone.
        Text(
            text = "Se escoge en cada celular. Cada caja del negocio puede tener su voz.",
            fontSize = 14.sp,
            lineHeight = 20.sp,
            color = GrisAv,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        )
        // Enlace a los créditos de las voces.
        Text(
            text = "Créditos de las voces",
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            color = AzulAv,
            textDecoration = TextDecoration.Underline,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 8.dp)
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onCreditos)
                .padding(horizontal = 10.dp, vertical = 10.dp),
        )
        // Closes the sheet through onListo; choices were already applied by the rows.
        BotonSecundarioD(
            texto = "Listo",
            onClick = onListo,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

@Composable
internal fun FilaVozAv(
    model: MainViewModel,
    id: String,
    nombre: String,
    tipo: String,
    ini: String,
    fondo: Color,
    tinta: Color,
    voz: VozObberix?,
    onEscoger: (String) -> Unit,
    onReintentar: (String) -> Unit,
) {
    // A row is selected when the stored voice id equals this row's id. The phone engine row uses
    // SpeechManager.MOTOR_TELEFONO as its id.
    val seleccionada = model.vozAvisos == id
    // Only the download belonging to this voice counts
    val descarga = model.descargaVoz.let { if (it != null && it.id == id) it else null }
    // Readiness comes from the view model for this id and is used both for the status text and for
    // the controls at the end of the row.
    val lista = model.vozLista(id)
    // The order of checks decides the status. Download phases win first. Next comes an error, or a
    // selected voice that is not ready, which shows red even when no download has run. Then come
    // the phone voice, a ready voice, and finally a size to download, which is 22 MB when there is
    // no catalog entry.
    val (estado, colorEstado) = when {
        descarga?.fase == DescargaVoz.Fase.BAJANDO -> "Bajando… ${descarga.pct} %" to AzulAv
        descarga?.fase == DescargaVoz.Fase.ESPERA_WIFI -> "Espera wifi · suena la voz del teléfono" to AmbarAv
        descarga?.fase == DescargaVoz.Fase.ERROR || (seleccionada && !lista) ->
            "No se pudo bajar · suena la voz del teléfono" to RojoAv
        id == SpeechManager.MOTOR_TELEFONO -> "Sin bajar nada" to VerdeAv
        lista -> "Bajada · sin internet" to VerdeAv
        else -> "Por bajar · ${voz?.megas ?: 22} MB" to Color(0xFF64748B)
    }
    // FlowRow: baja los botones a segunda línea en vez de cortarlos.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (seleccionada) Sx.azulClaro else Color.White)
            .border(2.dp, if (seleccionada) Diseno.navy else Diseno.bordeCampo,
                RoundedCornerShape(16.dp))
            .padding(start = 12.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The radio chooses this voice through onEscoger; the ▶ label plays its sample.
        RadioButton(selected = seleccionada,
            onClick = { onEscoger(id) },
            colors = RadioButtonDefaults.colors(
                selectedColor = Diseno.rojo,
                unselectedColor = Color(0xFF4A7A8B),
            ),
            modifier = Modifier.testTag("voz_avisos_$id"))
        // Iniciales de la voz sobre su color
        Box(modifier = Modifier.size(28.dp).clip(CircleShape).background(fondo),
            contentAlignment = Alignment.Center) {
            // Initials badge on the gender colour.
            Text(ini, color = tinta, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
        // weight(1f) lets the name and status take the free width. FlowRow moves the later
        // controls to a new line when they do not fit.
        Column(modifier = Modifier.weight(1f)) {
            Text(nombre, color = Diseno.slate800, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Text(estado, color = colorEstado, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        // Escuchar
        Text("▶ $tipo",
            color = if (lista) Color(0xFF5C7200) else Color(0xFF4A7A8B),
            fontSize = 12.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                .clickable { probeVozFromFila(model, id) }
                .padding(horizontal = 6.dp, vertical = 10.dp).testTag("prev_$id"))
        // Bajar, o reintentar tras un error
        when {
            // The phone voice has nothing to download, so it gets no control here.
            id == SpeechManager.MOTOR_TELEFONO -> {}
            // During a download the row shows a 96 dp progress bar; a null percentage draws as
            // empty.
            descarga?.fase == DescargaVoz.Fase.BAJANDO ->
                LinearProgressIndicator(
                    progress = { (descarga.pct ?: 0) / 100f },
                    modifier = Modifier.width(96.dp),
                    color = AzulAv, trackColor = AzulAv.copy(alpha = 0.25f),
                    strokeCap = StrokeCap.Round)
            // A ready catalog voice gets its controls here, including Borrar.
            lista -> {
                Text(tipo, color = Color(0xFF5C7200), fontSize = 11.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { onReintentar(id) }
                        .padding(horizontal = 6.dp, vertical = 10.dp))
                // Borrar removes the downloaded voice through borrarVoz.
                Text("Borrar", color = Diseno.rojo, fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { model.borrarVoz(id) }
                        .padding(horizontal = 6.dp, vertical = 10.dp)
                        .testTag("borrar_voz_$id"))
            }
            else ->
                Text(if (seleccionada && descarga?.fase == DescargaVoz.Fase.ERROR) "Reintentar"
                    else ini,
                    color = Diseno.rojo, fontSize = 11.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { onReintentar(id) }
                        .padding(horizontal = 6.dp, vertical = 10.dp)
                        .testTag("bajar_voz_$id"))
        }
        // Only the row whose id equals probarSinRed shows this notice, on its own line.
        if (model.probarSinRed == id) {
            // The notice fills the full width, so in the FlowRow it sits on its own line under the
            // controls.
            Text("Para probarla necesita internet", fontSize = 14.sp, color = Color(0xFF92400E),
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp)).background(Color(0xFFFEF3C7)).padding(horizontal = 10.dp, vertical = 8.dp))
        }
    }
}

/**
 * Kept as a composable lambda with a ColumnScope receiver, so it can be passed wherever a column
 * content slot of that type is expected.
 */
private val EstosAjustesTexto: @Composable ColumnScope.() -> Unit = {
    Text(
        "Estos ajustes son de este celular",
        Modifier.fillMaxWidth().padding(bottom = 4.dp),
        color = Diseno.sobreNavy,
        fontSize = 15.sp, textAlign = TextAlign.Center,
    )
}
