package com.obberix.app.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.QrBreB
import com.obberix.app.viewmodel.MainViewModel

// ──────────────────────────────────────────────────────────────────────────
// Ventana para subir un QR de banco
// ──────────────────────────────────────────────────────────────────────────
@Composable
internal fun VentanaSubirQr(model: MainViewModel) {
    // Nothing renders while no upload is open, so the window appears only while the model holds a
    // subidaQr.
    val qr = model.subidaQr ?: return
    val ctx = LocalContext.current

    val negocio = model.qrNegocio(qr.puntoId)
    val qrExistente = negocio?.qr?.firstOrNull { it.ruta == qr.ruta }

    // Si el comercio tiene varias cuentas del mismo banco, el nombre
    // correcto sale de la tarjeta.
    val puntoActual = model.puntos.firstOrNull { it.id == qr.puntoId }
    val activos = puntoActual?.bancos?.activos ?: emptyList()
    val activo = activos.firstOrNull { it.ruta == qr.ruta }
    // The card name is used only when the point has more than one active entry for this bank and
    // one of them matches this route. Otherwise the generic bank name is shown, so a single
    // account keeps the plain title.
    val bancosMismaFamilia = activos.count { it.banco == qr.banco } > 1
    val tituloTarjeta = if (bancosMismaFamilia && activo != null) {
        activo.nombreTarjeta
    } else {
        QrBreB.nombreBanco(qr.banco)
    }
    // Falls back from the business name to the point name, then to fixed text, so the title is
    // never empty.
    val nombrePunto = negocio?.nombre ?: puntoActual?.nombre ?: "su negocio"

    val confirmarEliminar = remember { mutableStateOf(false) }
    // Keyed on the context, so the same toast callback is reused across recompositions. It is
    // handed to guardarQr and eliminarQr as their notice callback.
    val copiar = remember(ctx) { { s: String ->
        Toast.makeText(ctx, s, Toast.LENGTH_LONG).show()
    } }

    // GetContent yields null when the picker is cancelled, and only a picked image is sent to be
    // read.
    val elegirImagen = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.leerImagenQr(uri)
    }

    VentanaFormulario(
        titulo = "QR de cobro de $tituloTarjeta",
        onCerrar = model::cerrarSubidaQr,
        botones = {
            if (qr.estado == "leido") {
                // Both buttons are disabled while saving, so the window cannot be cancelled and a
                // second save cannot start before the first ends.
                BotonVentana("Cancelar", Modifier.weight(1f),
                    enabled = !qr.guardando, onClick = model::cerrarSubidaQr)
                BotonVentana(
                    if (qr.guardando) "Guardando…" else "Guardar",
                    Modifier.weight(1f), true,
                    enabled = !qr.guardando,
                    onClick = { model.guardarQr(alTerminar = copiar) }
                )
            } else if (qr.estado == "reportado") {
                // In the reported state the only way out is noGuardarRepetida, the same call the
                // repeat dialog uses to decline.
                BotonVentana("Entendido", Modifier.weight(1f), true, onClick = model::noGuardarRepetida)
            } else {
                BotonVentana("Cancelar", Modifier.weight(1f), onClick = model::cerrarSubidaQr)
            }
        }
    ) {
        ContenidoSubirQr(nombrePunto, bancosMismaFamilia, activo, qr, elegirImagen, qrExistente, tituloTarjeta, confirmarEliminar)
    }

    if (confirmarEliminar.value) {
        AlertDialog(
            onDismissRequest = { confirmarEliminar.value = false },
            confirmButton = {
                BotonVentana("Eliminar", Modifier, true) {
                    // The dialog is closed before calling eliminarQr, so it cannot be confirmed
                    // twice.
                    confirmarEliminar.value = false
                    model.quitarQr(copiar)
                }
            },
            dismissButton = {
                BotonVentana("Conservar", Modifier, false) { confirmarEliminar.value = false }
            },
            title = {
                Text("¿Eliminar el QR de $tituloTarjeta?",
                    fontWeight = FontWeight.Bold)
            },
            text = { textoPlano("Se borrará el QR actual del punto y no se podrán cobrar pagos por este banco hasta que subas uno.") },
            containerColor = Color.White
        )
    }

    // Confirmación antes de guardar un QR repetido.
    qr.repetida?.let { motivo ->
        AlertDialog(
            onDismissRequest = model::noGuardarRepetida,
            confirmButton = {
                BotonVentana("Usar QR de mis ventas", Modifier, true) {
                    // Saves again with true as the first argument. The plain Guardar button calls
                    // guardarQr without it.
                    model.guardarQr(true, copiar)
                }
            },
            dismissButton = {
                BotonVentana("No guardar", Modifier, false, onClick = model::noGuardarRepetida)
            },
            title = { textoPlano(motivo) },
            text = { textoPlano("Su QR es: ${qr.texto}") },
            containerColor = Color.White
        )
    }
}

@Composable
private fun textoPlano(texto: String) = Text(texto, fontSize = 16.sp)
