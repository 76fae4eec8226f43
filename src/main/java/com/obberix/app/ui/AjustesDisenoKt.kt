package com.obberix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

internal fun probarAviso(context: Context, model: MainViewModel, message: MutableState<String>) {
    // When probarAvisoD returns null, the message keeps its previous text.
    val resultado = probarAvisoD(context, model)
    if (resultado != null) writeText(message, resultado)
}
@Composable
internal fun ajustesControlContent(model: MainViewModel, scope: ColumnScope) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text("Permitir que ObbeRix ajuste este celular", Modifier.weight(1f), color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 21.sp)
        // The switch sends the opposite of the current model value, so the row shows whatever the
        // model holds after the change.
        InterruptorAj(model.controlRemoto, "Permitir que ObbeRix ajuste este celular") { model.cambiarControlRemoto(!model.controlRemoto) }
    }
    Text(
        "Para ayudarle sin ir a su negocio: hacer sonar un aviso de prueba, subir o bajar el volumen de los avisos, cambiar la voz y pedir que actualice la app. Cada cambio le sale en la pantalla.",
        Modifier.padding(top = 8.dp), color = GrisAj, fontSize = 15.sp, lineHeight = 22.sp)
    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The dot and the label below both follow model.controlRemoto: green and "Encendido" when
        // on, gray and "Apagado" when off.
        Box(Modifier.size(8.dp).clip(CircleShape).background(Color(if (model.controlRemoto) 0xFF16A34A else 0xFF94A3B8)))
        Text(
            if (model.controlRemoto) "Encendido en este celular" else "Apagado en este celular",
            color = if (model.controlRemoto) Color(0xFF15803D) else GrisAj, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
    }
}
@Composable
internal fun ajustesSessionContent(model: MainViewModel, onNavigate: () -> Unit, privacyVisible: MutableState<Boolean>, confirmLogout: MutableState<Boolean>, scope: ColumnScope) {
    // Recomendar: visible solo para los dueños.
    if (model.esDueno) {
        FilaIrAj(Diseno.naranja, IconosD.regalo, "Recomendar ObbeRix", onClick = onNavigate)
    }
    // The privacy row is enabled only for non-owners. A tap opens the privacy panel and then asks
    // the model to load the policy.
    FilaIrAj(Color(0xFF0E7490), IconosD.documento, "Política de tratamiento de datos", primera = !model.esDueno) {
        privacyVisible.value = true
        model.cargarPolitica(true)
    }
    if (!model.esDueno) {
        // This row is built only for non-owners. Its action only raises confirmLogout.
        FilaIrAj(Color(0xFFFEE2E2), IconosD.salir, "Cerrar sesión en este celular", rojo = true, primera = false) { confirmLogout.value = true }
    }
}
// Every fifth tap resets the counter and raises the hidden flag.
private fun advanceCounter(counter: MutableIntState, showDebug: MutableState<Boolean>) {
    writeCount(counter, readCount(counter) + 1)
    // The count is re-read after the increment, so the fifth tap sees 5. Because the check is ">=
    // 5", a count already above 5 also resets. The flag is only ever set here; clearFlagA turns it
    // off.
    if (readCount(counter) >= 5) { writeCount(counter, 0); writeFlagA(showDebug, true) }
}
internal fun clearFlagA(showDebug: MutableState<Boolean>) { writeFlagA(showDebug, false) }
internal fun clearFlagB(confirmLogout: MutableState<Boolean>) { writeFlagB(confirmLogout, false) }
internal fun readCount(counter: MutableIntState): Int = counter.intValue
internal fun writeCount(counter: MutableIntState, value: Int) { counter.intValue = value }
internal fun writeText(state: MutableState<String>, value: String) { state.value = value }
internal fun readText(state: MutableState<String>): String = state.value
/**
 * Flags A, B and C hold showDebug, confirmLogout and privacyVisible. Each one starts false.
 */
internal fun initFlagA(): MutableState<Boolean> = mutableStateOf(false)
internal fun readFlagA(showDebug: MutableState<Boolean>): Boolean = showDebug.value
internal fun writeFlagA(showDebug: MutableState<Boolean>, value: Boolean) { showDebug.value = value }
internal fun initFlagB(): MutableState<Boolean> = mutableStateOf(false)
internal fun readFlagB(confirmLogout: MutableState<Boolean>): Boolean = confirmLogout.value
internal fun writeFlagB(confirmLogout: MutableState<Boolean>, value: Boolean) { confirmLogout.value = value }
internal fun initFlagC(): MutableState<Boolean> = mutableStateOf(false)
internal fun readFlagC(privacyVisible: MutableState<Boolean>): Boolean = privacyVisible.value
internal fun writeFlagC(privacyVisible: MutableState<Boolean>, value: Boolean) { privacyVisible.value = value }
internal fun noOp() {}
private val GrisAj = Color(0xFF475569)
