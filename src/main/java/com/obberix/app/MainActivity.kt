package com.obberix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.service.EventosPago
import com.obberix.app.service.PagoService
import com.obberix.app.ui.AbrirAppsNotificacionesD
import com.obberix.app.ui.Acciones
import com.obberix.app.ui.AnimacionEntrada
import com.obberix.app.ui.AppObberix
import com.obberix.app.ui.theme.ObbeRixTheme
import com.obberix.app.util.Miui
import com.obberix.app.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * La actividad de la app: crea el [MainViewModel] (con la fábrica por defecto, que arranca sus
 * cargas), muestra la animación de entrada y después [AppObberix]. Mientras haya sesión de un
 * punto mantiene en marcha [PagoService] y le pasa al view model lo que el servicio cuenta.
 */
class MainActivity : ComponentActivity() {

    val viewModel: MainViewModel by viewModels()

    /** Al volver de la ventana del permiso se relee lo que quedó. */
    private val pedirPermiso = registerForActivityResult(ActivityResultContracts.RequestPermission()) { concedido ->
        // After a refusal for good Android no longer asks: only its settings can turn them on.
        if (!concedido) AbrirAppsNotificacionesD(this)
        leerPermisos()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // El view model se crea ya, no la primera vez que una pantalla lo lea.
        viewModel
        val actualizar = { actualizar() }
        val acciones = Acciones(
            actualizar = actualizar,
            iniciarActualizacion = actualizar,
            activarBateria = {
                abrir(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")),
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            },
            activarPopup = { abrir(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) },
            pedirNotificaciones = {
                // Android 13+ asks in its own window; older ones only have the app's settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    pedirPermiso.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else AbrirAppsNotificacionesD(this)
            },
            abrirInicioAutomatico = { Miui.abrirInicioAutomatico(this) },
        )
        setContent {
            ObbeRixTheme {
                var entrando by rememberSaveable { mutableStateOf(true) }
                if (entrando) AnimacionEntrada(desdeMoneda = false) { entrando = false }
                else AppObberix(viewModel, acciones)
            }
        }
        // El servicio de los avisos corre mientras este celular tenga la llave de un punto.
        lifecycleScope.launch {
            snapshotFlow { viewModel.esPunto }.collect { punto ->
                if (punto) PagoService.iniciar(this@MainActivity) else PagoService.detener(this@MainActivity)
            }
        }
        lifecycleScope.launch {
            EventosPago.flujo.collect { e ->
                when (e) {
                    is EventosPago.Evento.PagoRecibido -> viewModel.recibirPago(e.pago, e.atrasado, e.anunciarAhora)
                    is EventosPago.Evento.Conexion -> viewModel.actualizarConexion(e.conectado)
                    EventosPago.Evento.VenceCambio -> viewModel.venceCambio()
                    EventosPago.Evento.AjustesCambiaron -> viewModel.ajustesCambiaron()
                    EventosPago.Evento.CuentaCambio -> viewModel.cuentaCambio()
                    EventosPago.Evento.MensajesCambiaron -> viewModel.mensajesCambiaron()
                }
            }
        }
        // El resultado de la instalación de una actualización.
        lifecycleScope.launch { Actualizador.estado.filterNotNull().collect(viewModel::mostrarMensajeActualizacion) }
    }

    override fun onResume() {
        super.onResume()
        leerPermisos()
    }

    /** Lo que Android le permite hoy a la app, para la revisión de Ajustes. */
    private fun leerPermisos() {
        viewModel.actualizarPermisos(
            overlay = Settings.canDrawOverlays(this),
            bateria = getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) == true,
            notificaciones = NotificationManagerCompat.from(this).areNotificationsEnabled(),
            // This flavour is never an SMS receiver.
            sms = false,
            pendientes = 0,
            inicioAutomatico = Miui.inicioAutomatico(this),
        )
    }

    /** Descarga la versión nueva (si no está ya) y la instala; sin permiso para instalar, lo pide primero. */
    private fun actualizar() {
        if (!Actualizador.puedeInstalar(this)) {
            Actualizador.abrirPermisoInstalar(this)
            return
        }
        viewModel.apkDescargado?.let { instalar(it) } ?: viewModel.descargarActualizacion(::instalar)
    }

    private fun instalar(apk: File) {
        runCatching { Actualizador.instalar(this, apk) }
            .onFailure { viewModel.mostrarMensajeActualizacion(Actualizador.mensajeFallo(PackageInstaller.STATUS_FAILURE)) }
    }

    /** Abre la pantalla de Android; si este celular no la tiene, la de [respaldo]. */
    private fun abrir(intento: Intent, respaldo: Intent? = null) {
        runCatching { startActivity(intento) }.onFailure { respaldo?.let { r -> runCatching { startActivity(r) } } }
    }
}
