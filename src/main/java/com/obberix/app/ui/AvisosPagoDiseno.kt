package com.obberix.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.ui.graphics.Color
import com.obberix.app.config.ModoAviso
import com.obberix.app.logica.SonidosPago
import com.obberix.app.logica.VozObberix
import com.obberix.app.service.PagoService
import com.obberix.app.viewmodel.MainViewModel

private val GrisAv = Color(0xFF475569)
private val TextoAv = Color(0xFF334155)    // tinta oscura
private val VerdeAv = Color(0xFF15803D)
private val AzulAv = Color(0xFF1F71B8)
private val AmbarAv = Color(0xFFB45309)
private val RojoAv = Color(0xFFB91C1C)

/** Toca la muestra con el modo de aviso guardado (sonido y/o voz). Devuelve lo que sonó,
 *  o null si los avisos no están activos, para mostrarlo en el teléfono. */
fun probarAvisoD(contexto: Context, viewModel: MainViewModel): String? {
    // Shows the toast and returns null without sending the sample when the service isn't running.
    if (!PagoService.enMarcha) {
        Toast.makeText(contexto, "Los avisos no están activos en este celular.", Toast.LENGTH_LONG).show()
        return null
    }
    // In silence mode nothing is sent to the service, so the test makes no sound.
    if (viewModel.modoAviso == ModoAviso.SILENCIO) {
        return "En silencio: el pago solo se vería en la pantalla"
    }
    contexto.startService(
        Intent(contexto, PagoService::class.java)
            .setAction("com.obberix.app.PROBAR_SONIDO")
            .putExtra("texto", viewModel.fraseMuestra)
    )
    val sonido = SonidosPago.de(viewModel.sonidoPago).nombre
    // Every mode other than MONEDAS reaches here with voice, so the text mentions both.
    return if (viewModel.modoAviso == ModoAviso.MONEDAS) "Sonando: $sonido"
    else "Sonando: $sonido y la voz"
}

/** La voz de TTS elegida para los avisos. Devuelve null si se usa la del celular
 *  o si la guardada no está lista, para que caiga a la voz del teléfono. */
internal fun vozQueSuena(viewModel: MainViewModel): VozObberix? {
    val nombre = viewModel.vozAvisos
    // A voice that isn't ready, "telefono", or a missing catalog all yield null, falling back to
    // the phone's voice.
    if (!viewModel.vozLista(nombre) || nombre == "telefono") return null
    return viewModel.catalogoVoces?.voz(nombre)
}
