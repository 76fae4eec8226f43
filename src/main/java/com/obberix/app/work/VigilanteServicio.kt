package com.obberix.app.work

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obberix.app.config.Configuracion
import com.obberix.app.service.PagoService
import java.util.concurrent.TimeUnit

/**
 * Cada tanto mira que el servicio de los avisos siga en marcha y, si Android
 * lo cerró, lo vuelve a arrancar. Solo mientras haya sesión de punto.
 */
class VigilanteServicio(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        // The service is started only for a point session, and only when it is not already
        // running.
        if (Configuracion(applicationContext).esPunto && !PagoService.enMarcha) {
            // Android may refuse a start from the background; the next round tries again.
            runCatching { PagoService.iniciar(applicationContext) }
                .onFailure { Log.w("VigilanteServicio", "No se pudo arrancar el servicio", it) }
        }
        // The result is always success, even after a failed start, so the periodic schedule goes
        // on unchanged.
        return Result.success()
    }

    companion object {
        private const val NOMBRE = "vigilante-servicio"

        fun programar(context: Context) {
            // 15 minutes is the shortest period WorkManager allows for periodic work.
            val solicitud = PeriodicWorkRequest.Builder(VigilanteServicio::class.java, 15, TimeUnit.MINUTES).build()
            // KEEP leaves an existing schedule as it is, so calling programar again does not reset
            // the interval.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NOMBRE, ExistingPeriodicWorkPolicy.KEEP, solicitud)
        }

        fun cancelar(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NOMBRE)
        }
    }
}
