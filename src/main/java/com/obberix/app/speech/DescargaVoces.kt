package com.obberix.app.speech

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.ArchivoVoz
import com.obberix.app.logica.VozObberix
import com.obberix.app.network.ApiObberix
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Baja una voz del catálogo al [AlmacenVoces], como trabajo de WorkManager
 * ("bajar-voz", con las marcas "voz:<id>" y, si espera Wi-Fi, "wifi"). El
 * avance va en el dato "pct" (0..100).
 */
class DescargaVoces(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val id = inputData.getString(VOZ) ?: return@withContext Result.failure()
        val catalogo = AlmacenVoces.catalogoAlDia(ctx)
        val voz = catalogo.voz(id) ?: return@withContext Result.failure()
        val partes = listOf(voz.modelo to AlmacenVoces.modelo(ctx, id), voz.config to AlmacenVoces.config(ctx, id))
        // Coerced to at least 1 so the percentage below never divides by zero when the catalogue
        // lists both files with zero bytes.
        val total = partes.sumOf { it.first.bytes }.coerceAtLeast(1L)
        var hecho = 0L
        var pct = -1
        try {
            for ((archivo, destino) in partes) {
                bajarArchivo(ctx, archivo, destino, seguir = { !isStopped }) { f ->
                    val ahora = ((hecho + f * archivo.bytes) * 100 / total).toInt()
                    // Progress is posted only when the whole percent changes. For example, with
                    // 300 of 1000 bytes already done and the second 200-byte file half through,
                    // this gives (300 + 100) * 100 / 1000 = 40.
                    if (ahora != pct) launch { setProgress(Data.Builder().putInt("pct", ahora).build()) }
                    pct = ahora
                }
                // The finished file's full size is added after it completes, so the percentage
                // carries on across files instead of restarting at 0.
                hecho += archivo.bytes
            }
            // Only with both model files in place is the voice marked ready.
            AlmacenVoces.marcarLista(ctx, id, catalogo.version)
            Result.success()
        } catch (e: ApiObberix.Cancelada) {
            // A cancelled download ends as a failure and is never retried.
            Result.failure()
        } catch (e: IOException) {
            // A failed SHA-256 check also lands here. runAttemptCount starts at 0, so attempts 0,
            // 1 and 2 retry and the fourth attempt fails for good.
            if (runAttemptCount < REINTENTOS) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val NOMBRE = "bajar-voz"
        private const val VOZ = "voz"
        private const val REINTENTOS = 3

        /** Pone a bajar la voz [id]; sin [conDatos] espera a una red sin límite (Wi-Fi). */
        fun bajar(context: Context, id: String, conDatos: Boolean) {
            val solicitud = OneTimeWorkRequest.Builder(DescargaVoces::class.java)
                .setInputData(Data.Builder().putString(VOZ, id).build())
                .addTag("voz:$id")
                .apply { if (!conDatos) addTag("wifi") }
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(if (conDatos) NetworkType.CONNECTED else NetworkType.UNMETERED)
                        .build(),
                )
                .build()
            // A single fixed unique name with REPLACE means a new request cancels any voice
            // download still running, whatever its id.
            WorkManager.getInstance(context).enqueueUniqueWork(NOMBRE, ExistingWorkPolicy.REPLACE, solicitud)
        }

        fun cancelar(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NOMBRE)
        }

        /** Baja la muestra de la voz ([VozObberix.probar]) si no está ya en el celular. */
        fun descargar(context: Context, voz: VozObberix) {
            // A sample already on disk is not downloaded or hashed again.
            if (MuestraVoz.lista(context, voz)) return
            bajarArchivo(context, voz.probar, AlmacenVoces.probar(context, voz.id))
        }

        fun enWifi(context: Context): Boolean =
            capacidades(context)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

        fun conInternet(context: Context): Boolean =
            capacidades(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

        private fun capacidades(context: Context): NetworkCapabilities? {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
            return cm.getNetworkCapabilities(cm.activeNetwork ?: return null)
        }

        /** Un archivo de la voz, desde [Configuracion.servidorVoces]; se descarta si su SHA-256 no es el del catálogo. */
        private fun bajarArchivo(
            context: Context,
            archivo: ArchivoVoz,
            destino: File,
            seguir: () -> Boolean = { true },
            alProgresar: (Float) -> Unit = {},
        ) {
            val base = Configuracion(context).servidorVoces
            destino.parentFile?.mkdirs()
            ApiObberix(base).descargar("$base/${archivo.ruta}", null, destino, seguir, alProgresar)
            // The whole file is read into memory to hash it.
            val huella = MessageDigest.getInstance("SHA-256").digest(destino.readBytes())
                .joinToString("") { "%02x".format(it) }
            // Compared ignoring case because this hash is built in lower-case hex.
            if (!huella.equals(archivo.sha256, ignoreCase = true)) {
                destino.delete()
                throw IOException("${archivo.ruta}: no es el archivo del catálogo")
            }
        }
    }
}
