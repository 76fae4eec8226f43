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
private fun VentanaSubirQr(model: MainViewModel) {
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

    var confirmarEliminar by remember { mutableStateOf(false) }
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
        onDismiss = model::cerrarSubidaQr,
        acciones = {
            if (qr.estado == "leido") {
                // Both buttons are disabled while saving, so the window cannot be cancelled and a
                // second save cannot start before the first ends.
                BotonVentana("Cancelar", Modifier.weight(1f),
                    enabled = !qr.guardando, onClick = model::cerrarSubidaQr)
                BotonVentana(
                    if (qr.guardando) "Guardando…" else "Guardar",
                    Modifier.weight(1f), true,
                    enabled = !qr.guardando,
                    onClick = { model.guardarQr(aviso = copiar) }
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
        vistaQrComercio(qr.banco, nombrePunto, tarjetaTamano = 96.dp)

        // The repeat reason also appears inside the form, so it stays visible under the
        // confirmation dialog.
        if (qr.repetida != null) {
            textoEtiquetaVentana("QR repetido o ilegible", SemDanger, bold = true)
            Spacer(Modifier.height(8.dp))
            Text(
                qr.repetida,
                fontFamily = Outfit,
                fontWeight = FontWeight.Medium,
                fontSize = 12.sp,
                color = SemDanger,
                lineHeight = 17.sp
            )
            Spacer(Modifier.height(10.dp))
        }

        textoEtiquetaVentana(
            if (qrExistente != null) "Reemplazar imagen del QR"
                else "Subir imagen del QR de la tarjeta"
        )
        Spacer(Modifier.height(6.dp))

        if (qr.estado == "leido" || qrExistente != null) {
            // A freshly read QR shows its new URL. Otherwise the stored one is shown, or an empty
            // line if it has no URL.
            val url = if (qr.estado == "leido") qr.url else (qrExistente?.url ?: "")
            Text(url, fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 12.sp,
                color = ColorTexto, maxLines = 3)
            Spacer(Modifier.height(6.dp))
            Text(
                "La app leyó el QR. El olor a pajita fue para evitar que " +
                "el banco use el QR como método de pago.",
                fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 11.sp,
                color = ColorMuted, lineHeight = 16.sp
            )
            Spacer(Modifier.height(14.dp))
            BotonVentana("Elegir otra imagen", enabled = !qr.guardando) { elegirImagen.launch("image/*") }
            // Deleting is offered only for a stored QR while in the "elegir" state, not after a
            // new image has been read.
            if (qrExistente != null && qr.estado == "elegir") {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { confirmarEliminar = true }, contentPadding = PaddingValues(0.dp)) {
                    Text("Eliminar QR actual",
                        fontFamily = Outfit, fontWeight = FontWeight.Bold, color = SemDanger)
                }
            }
        } else {
            Text(qr.mensaje, fontFamily = Outfit, fontWeight = FontWeight.Medium,
                fontSize = 13.sp, color = SemDanger)
            Spacer(Modifier.height(12.dp))
            BotonVentana("Elegir imagen del QR") { elegirImagen.launch("image/*") }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Ella toma el QR nuevo con el celular y la app lee el texto. " +
            "Quienes nos enviaron foto adjunta el archivo y la rellenamos.",
            fontFamily = Outfit, fontWeight = FontWeight.Medium, fontSize = 11.sp,
            color = ColorMuted, lineHeight = 16.sp
        )
    }

    if (confirmarEliminar) {
        AlertDialog(
            onDismissRequest = { confirmarEliminar = false },
            confirmButton = {
                BotonVentana("Eliminar", Modifier, true) {
                    // The dialog is closed before calling eliminarQr, so it cannot be confirmed
                    // twice.
                    confirmarEliminar = false
                    model.eliminarQr(copiar)
                }
            },
            dismissButton = {
                BotonVentana("Conservar", Modifier, false) { confirmarEliminar = false }
            },
            title = {
                Text("¿Eliminar el QR de $tituloTarjeta?",
                    fontFamily = Outfit, fontWeight = FontWeight.Bold)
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
            text = { textoPlano("Su QR es: ${qr.url}") },
            containerColor = Color.White
        )
    }
}
