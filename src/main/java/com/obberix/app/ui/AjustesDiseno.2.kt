package com.obberix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obberix.app.util.Miui
import com.obberix.app.viewmodel.MainViewModel

// ============================================================= HOJAS

private fun ConfirmarCerrarSesion(estado: MutableState<Boolean>, modelo: MainViewModel): @Composable () -> Unit = {
    TituloHojaNg("¿Cerrar sesión?")
    TextoHojaNg("Este celular deja de ver los pagos. Para volver a entrar necesita la llave que le dio el dueño.")
    Spacer(Modifier.height(18.dp))
    BotonRojoNg("Sí, cerrar") { estado.value = false; modelo.cerrarSesion() }
    Spacer(Modifier.height(8.dp))
    BotonSecundarioD("Cancelar") { estado.value = false }
}

// Al descartar la hoja de política solo se cierra esa hoja.
private fun CerrarPolitica(estado: MutableState<Boolean>): () -> Unit = { estado.value = false }

/**
 * Loaded text takes priority over the error flag, so a stale error never hides a policy that did
 * arrive.
 */
private fun TextoPolitica(modelo: MainViewModel): @Composable () -> Unit = {
    val pol = modelo.politica
    val texto = pol?.texto ?: if (modelo.errorPolitica)
        "No se pudo cargar la política. Revise la conexión e intente de nuevo."
    else "Cargando…"
    androidx.compose.material3.Text(texto, Modifier.verticalScroll(rememberScrollState()))
}

private fun BotonCerrarPolitica(estado: MutableState<Boolean>): @Composable () -> Unit = {
    androidx.compose.material3.TextButton(onClick = { estado.value = false }) { Text("Cerrar") }
}

/**
 * The retry button exists only after a failed load, not while loading or after success.
 */
private fun BotonReintentarPolitica(modelo: MainViewModel): @Composable () -> Unit = {
    if (modelo.errorPolitica) {
        androidx.compose.material3.TextButton(onClick = { modelo.cargarPolitica(true) }) { Text("Reintentar") }
    }
}

// ============================================================= REVISIÓN ANDROID

// ok is three-state: true means done, false means off, and null means the state could not be
// confirmed and counts as pending.
internal data class Fila(val ok: Boolean?, val texto: String, val nota: String?, val boton: String, val onClick: () -> Unit)

@Composable
internal fun RevisionAndroidAj(modelo: MainViewModel, acciones: Acciones) {

    val filas = buildList {
        add(Fila(modelo.bateriaSinRestriccion, "Batería sin restricciones", null, "Activar", acciones.activarBateria))
        add(Fila(modelo.permisoOverlayConcedido, "Mostrar el pago encima de otras apps", null, "Activar", acciones.activarPopup))
        add(Fila(modelo.permisoNotificaciones, "Notificaciones", null, "Activar", acciones.pedirNotificaciones))
        /**
         * The autostart row appears only on Xiaomi devices, so the counts and colour depend on the
         * device brand.
         */
        if (Miui.esXiaomi) {
            val inicioAutomatico = modelo.inicioAutomatico
            add(Fila(
                inicioAutomatico, "Inicio automático (Xiaomi, Redmi, POCO)",
                when (inicioAutomatico) {
                    // A confirmed row needs no note; only off or unknown states get guidance.
                    true -> null
                    false -> "Está apagado: enciéndalo para ObbeRix."
                    null -> "Revise que esté encendido para ObbeRix."
                }, "Abrir", acciones.abrirInicioAutomatico
            ))
        }
    }
    val fallidos = filas.count { it.ok == false }
    val pendientes = filas.count { it.ok == null }
    // Rojo si algo está apagado, ámbar si falta confirmar algo, verde si todo está listo.
    val (fondo, colorTexto, simbolo) = when {
        // Any failed row wins over pending ones, so a single false shows red even if others are
        // unknown.
        fallidos > 0 -> Triple(Color(0xFFFEF2F2), Sx.rojo, "✕")
        pendientes > 0 -> Triple(Color(0xFFFFFBEB), Color(0xFFD97706), "!")
        else -> Triple(Color(0xFFF0FDF4), Color(0xFF15803D), "✓")
    }

    TarjetaAj(0.dp) {
        RevisionTarjetaCompacta(fondo, filas, simbolo, colorTexto, fallidos, pendientes)
    }
}
