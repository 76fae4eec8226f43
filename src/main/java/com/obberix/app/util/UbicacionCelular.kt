package com.obberix.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Ubicación del celular.
 * Prioriza el proveedor "fused"; si no está disponible cae a GPS y luego a red.
 * Todo falla en silencio: se entrega null si no se obtuvo la ubicación.
 */
object UbicacionCelular {

    val permisos = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /** Máxima espera por una ubicación fresca. */
    private const val ESPERA_MS = 15_000L

    /** Una ubicación guardada más vieja que esto ya no sirve como respaldo. */
    private const val VIEJA_MS = 60_000L

    /**
     * Either coarse or fine permission is enough to try.
     */
    fun tienePermiso(c: Context) =
        permisos.any { ContextCompat.checkSelfPermission(c, it) == PackageManager.PERMISSION_GRANTED }

    /** Entrega la ubicación una sola vez y en el hilo principal; null si no hay permiso o no se obtuvo. */
    fun leer(c: Context, alTerminar: (Location?) -> Unit) {
        if (!tienePermiso(c)) { alTerminar(null); return }
        val lm = c.getSystemService(LocationManager::class.java) ?: run { alTerminar(null); return }
        val proveedor = when {
            // The fused provider is only checked on Android 12+, where hasProvider and
            // FUSED_PROVIDER exist.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                lm.hasProvider(LocationManager.FUSED_PROVIDER) &&
                lm.isProviderEnabled(LocationManager.FUSED_PROVIDER) -> LocationManager.FUSED_PROVIDER
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> { alTerminar(null); return }
        }
        // Se entrega UNA sola vez: el que gane (fix fresco, última conocida o el tope de espera).
        var listo = false
        // Guards the callback against the timeout, cached fix and fresh fix racing; only the first
        // result is delivered.
        fun terminar(loc: Location?) { if (!listo) { listo = true; alTerminar(loc) } }

        // 1) Última conocida, si es reciente.
        runCatching { lm.getLastKnownLocation(proveedor) }.getOrNull()
            ?.takeIf { System.currentTimeMillis() - it.time < VIEJA_MS }
            ?.let { terminar(it); return }

        // 2) Fix fresco, con tope de espera.
        val manejador = Handler(Looper.getMainLooper())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val cancelar = CancellationSignal()
            // After 15 s the request is cancelled and null delivered, unless a fix already
            // arrived.
            manejador.postDelayed({ cancelar.cancel(); terminar(null) }, ESPERA_MS)
            runCatching {
                // Results come on the main executor, matching the main-thread delivery of the
                // timeout and listener.
                lm.getCurrentLocation(proveedor, cancelar, c.mainExecutor) { terminar(it) }
            }.onFailure { terminar(null) }
        } else {
            val oyente = object : LocationListener {
                // The listener unregisters itself so no further updates reach it after the first
                // fix.
                override fun onLocationChanged(location: Location) { lm.removeUpdates(this); terminar(location) }
                @Deprecated("Android 9 o menos")
                override fun onStatusChanged(p: String?, s: Int, b: Bundle?) = Unit
                override fun onProviderEnabled(p: String) = Unit
                override fun onProviderDisabled(p: String) = Unit
            }
            // The timeout also unregisters the listener, since requestSingleUpdate has no cancel
            // signal.
            manejador.postDelayed({ lm.removeUpdates(oyente); terminar(null) }, ESPERA_MS)
            // An exception starting the request (e.g. revoked permission) ends the call with null
            // right away.
            runCatching { lm.requestSingleUpdate(proveedor, oyente, Looper.getMainLooper()) }
                .onFailure { terminar(null) }
        }
    }
}
