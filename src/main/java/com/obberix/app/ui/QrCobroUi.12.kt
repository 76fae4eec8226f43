package com.obberix.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obberix.app.logica.QrBreB
import com.obberix.app.viewmodel.MainViewModel

/** Lee el QR Bre-B de un banco desde una imagen y lo guarda en el negocio. Si ya hay uno, permite
 *  quitarlo; si la llave leída ya está en el QR de otro banco, pide confirmar antes de guardarla. */
@Composable
private fun VentanaSubirQr(banco: String, alTerminar: (String) -> Unit) {
    val model = viewModel<MainViewModel>()
    val nombreBanco = QrBreB.nombreBanco(banco)
    val subida = model.subidaQr
    val yaEstaEn = model.qrYaEstaEn
    val error = model.errorQr
    var quitar by remember { mutableStateOf(false) }
    // GetContent hands back null when the picker is closed without choosing, so nothing is read
    // and the screen keeps its current state.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) model.leerQr(uri, banco)
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only one branch shows at a time, and an error outranks a read key, so a failed read
        // hides any earlier key until another image is picked.
        if (error != null) {
            // A polite live region makes screen readers announce the new text without cutting off
            // what they are saying.
            Text(error, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            Row {
                OutlinedButton(onClick = { launcher.launch("image/*") }) { Text("Elegir otra imagen") }
            }
        } else if (subida != null) {
            Text("Llave leída: ${subida.llave}", Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            Row {
                TextButton(onClick = { launcher.launch("image/*") }) { Text("Cambiar imagen") }
            }
        } else {
            Row {
                Text(
                    "Elige la imagen del QR de $nombreBanco.",
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            Button(onClick = { launcher.launch("image/*") }) { Text("Elegir imagen") }
        }
        // This sits outside the three branches, so an existing QR can be removed whatever state
        // the read is in.
        if (model.tieneQr(banco)) {
            Row {
                TextButton(onClick = { quitar = true }) { Text("Quitar QR") }
            }
        }
    }

    // The flag is cleared before quitarQr is called, so the dialog closes whatever that call does
    // next.
    if (quitar) {
        AlertDialog(
            onDismissRequest = { quitar = false },
            confirmButton = {
                TextButton(onClick = {
                    quitar = false
                    model.quitarQr(alTerminar)
                }) { Text("Quitar") }
            },
            dismissButton = { TextButton(onClick = { quitar = false }) { Text("Cancelar") } },
            title = { Text("¿Quitar el QR de $nombreBanco?") },
        )
    }

    // La llave leída ya es la de otro QR del negocio: confirmar antes de guardarla igual.
    if (subida != null && yaEstaEn != null) {
        // Dismissing by tapping outside or pressing back does the same as Cancel and calls
        // descartarQr.
        AlertDialog(
            onDismissRequest = model::descartarQr,
            confirmButton = { TextButton(onClick = { model.guardarQr(true, alTerminar) }) { Text("Guardar") } },
            dismissButton = { TextButton(onClick = model::descartarQr) { Text("Cancelar") } },
            title = { Text("Esta llave ya está en $yaEstaEn") },
            text = {
                Text(
                    "La llave ${subida.llave} ya es la del QR de $yaEstaEn de este negocio. ¿Seguro que este es el QR de ${QrBreB.nombreBanco(subida.banco)}?",
                    fontSize = 16.sp,
                )
            },
        )
    }
}
