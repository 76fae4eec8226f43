package com.obberix.app.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.DecisionAcceso
import com.obberix.app.logica.RespuestaAcceso
import com.obberix.app.network.ApiObberix
import com.obberix.app.service.PagoService
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Revisa el acceso del punto cuando vence, aunque Android haya cerrado el
 * servicio. La consulta es el latido al servidor.
 */
class ComprobarAcceso(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val config = Configuracion(applicationContext)
        // Without a point token there is nothing to check, and success prevents any retry.
        val token = config.tokenPunto ?: return Result.success()
        val (acceso, venceEn) = consultar(config, token)
        // A session closed or replaced meanwhile is not touched.
        if (token != config.tokenPunto) return Result.success()
        PagoService.aplicarASesion(applicationContext, config, acceso, venceEn)
        // Only a missing response retries under WorkManager's backoff; any verdict, even a denial,
        // ends the work.
        return if (acceso == RespuestaAcceso.SIN_RESPUESTA) Result.retry() else Result.success()
    }

    companion object {
        private const val NOMBRE = "comprobar-acceso"

        /**
         * Late contra el servidor con la llave del punto. Devuelve el veredicto y,
         * si está vigente, el vencimiento en milisegundos (0 = sin corte).
         */
        fun consultar(config: Configuracion, token: String): Pair<RespuestaAcceso, Long> = try {
            val latido = ApiObberix(config.servidor).latido(
                token, JSONObject().put("modoAviso", config.modoAviso.clave).put("voz", config.vozAvisos),
            )
            // The shared clock is adjusted to the server time before the verdict is applied.
            PagoService.reloj.ajustar(latido.servidorAhora)
            config.ultimoContactoServidor = System.currentTimeMillis()
            RespuestaAcceso.VIGENTE to
                (latido.venceEn?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L)
        } catch (e: ApiObberix.ErrorApi) {
            // DecisionAcceso turns the HTTP code and error into a verdict, and no expiry comes
            // with it.
            DecisionAcceso.deHttp(e.codigo, e.error) to 0L
        } catch (e: IOException) {
            // Only an IOException counts as no response; other exceptions escape consultar.
            RespuestaAcceso.SIN_RESPUESTA to 0L
        }

        /** Deja la revisión para cuando venza el acceso; sin vencimiento futuro no queda nada. */
        fun programar(context: Context, venceEn: Long) {
            val espera = venceEn - System.currentTimeMillis()
            // An expiry of 0 or one already past cancels the pending check. For example, venceEn
            // 10 s ahead gives espera = 10 000 ms.
            if (venceEn <= 0L || espera <= 0L) return cancelar(context)
            // The work waits for a network connection because the check is a server call.
            val solicitud = OneTimeWorkRequest.Builder(ComprobarAcceso::class.java)
                .setInitialDelay(espera, TimeUnit.MILLISECONDS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // REPLACE keeps only the latest expiry, so scheduling again drops the earlier pending
            // check.
            WorkManager.getInstance(context).enqueueUniqueWork(NOMBRE, ExistingWorkPolicy.REPLACE, solicitud)
        }

        fun cancelar(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NOMBRE)
        }
    }
}
