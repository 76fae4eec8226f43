package com.obberix.app.diagnostico

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.obberix.app.BuildConfig
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.ResumenFalla
import com.obberix.app.network.ApiObberix
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro local de fallas de la app.
 *
 * Dos fuentes alimentan el mismo buzón, `filesDir/diagnostico/pendientes.jsonl`, que
 * sobrevive a los reinicios del proceso:
 *
 *  - [instalar] engancha el manejador global de excepciones: anota el resumen de la falla
 *    ([ResumenFalla]) antes de pasarla al manejador anterior.
 *  - [leerSalidasDelSistema] consulta a Android
 *    (`ActivityManager.getHistoricalProcessExitReasons`, API 30+) por las salidas del
 *    proceso desde la última revisión, incluidas las que no dejan pila.
 *
 * [programarEnvio] encola [EnviarDiagnostico], que manda las entradas al backend con la
 * credencial de diagnóstico.
 */
object RegistroFallas {

    private const val TAG = "RegistroFallas"

    /** Límite de entradas en el buzón; se conservan las más recientes. */
    private const val MAX_PENDIENTES = 20

    /** Marca de tiempo de la última salida del proceso ya revisada (SharedPreferences). */
    private const val ULTIMA_SALIDA = "diagnostico_ultima_salida"

    /** Razones de salida que indican una caída real. */
    private val RAZONES_DE_INTERES = setOf(
        ApplicationExitInfo.REASON_CRASH,          // 4 — excepción Java sin atrapar
        ApplicationExitInfo.REASON_CRASH_NATIVE,   // 5 — falla en código nativo
        ApplicationExitInfo.REASON_ANR,            // 6 — la app dejó de responder
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE, // 7 — falló el arranque
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, // 9 — exceso de recursos
        ApplicationExitInfo.REASON_LOW_MEMORY      // 3 — el sistema la cerró por poca memoria
    )

    private fun archivo(context: Context) = File(context.filesDir, "diagnostico/pendientes.jsonl")

    /**
     * Engancha el manejador global de excepciones. Anota la falla y la deja pasar al
     * manejador anterior, si lo hay.
     */
    fun instalar(context: Context) {
        val anterior = Thread.getDefaultUncaughtExceptionHandler()
        // The application context outlives any activity passed in, so the handler can keep it
        // without holding that activity.
        val app = context.applicationContext
        Thread.setDefaultUncaughtExceptionHandler { hilo, error ->
            // La anotación no debe estorbar el cierre: cualquier fallo se traga en silencio.
            runCatching {
                anotar(
                    app, "excepcion", ResumenFalla.de(error),
                    detalle = JSONObject().put("hilo", if (hilo.name == "main") "principal" else "fondo")
                )
            }
            // Always delegates, even if noting failed, so the previous handler still ends the
            // process as before.
            anterior?.uncaughtException(hilo, error)
        }
    }

    /**
     * Anota un evento de interés y programa el envío al backend. Si algo falla, solo se
     * deja constancia en el log.
     */
    fun evento(context: Context, tipo: String, error: Throwable? = null) {
        try {
            val app = context.applicationContext
            anotar(app, tipo, error?.let { ResumenFalla.de(it) }, detalle = null)
            // Uses the caller's context. WorkManager.getInstance resolves the application context
            // itself.
            programarEnvio(context)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo anotar el evento $tipo", e)
        }
    }

    /**
     * Consulta el historial de salidas del proceso ([ActivityManager.getHistoricalProcessExitReasons],
     * API 30+) desde la última revisión y anota las caídas reales. En API < 30 no hace nada.
     */
    fun leerSalidasDelSistema(context: Context) {
        try {
            // getHistoricalProcessExitReasons exists only from API 30 (R).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
            val prefs = context.getSharedPreferences("obberix", Context.MODE_PRIVATE)
            val desde = prefs.getLong(ULTIMA_SALIDA, 0L)
            val am = context.getSystemService(ActivityManager::class.java) ?: return
            // Asks for at most 10 of this package's recorded exits. A pid of 0 means any process
            // of the package.
            val salidas = am.getHistoricalProcessExitReasons(context.packageName, 0, 10)

            // A timestamp equal to the stored mark is treated as already seen. With an empty
            // preference, desde is 0, so every listed exit counts.
            val nuevas = salidas.filter { it.timestamp > desde && it.reason in RAZONES_DE_INTERES }
            if (nuevas.isEmpty()) return

            nuevas.forEach { salida ->
                anotar(
                    context, "salida", falla = null,
                    detalle = JSONObject()
                        .put("razon", nombreRazon(salida.reason))
                        .put("importancia", salida.importance)
                        .put("estado", salida.status)
                        .put("ocurrio", Instant.ofEpochMilli(salida.timestamp).toString())
                )
            }
            // La marca avanza hasta la salida más reciente anotada.
            prefs.edit().putLong(ULTIMA_SALIDA, nuevas.maxOf { it.timestamp }).apply()
            programarEnvio(context)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudieron leer las salidas del proceso", e)
        }
    }

    /**
     * Maps only the reasons in RAZONES_DE_INTERES. Any other value becomes "otra".
     */
    private fun nombreRazon(razon: Int) = when (razon) {
        ApplicationExitInfo.REASON_CRASH -> "falla"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "falla_nativa"
        ApplicationExitInfo.REASON_ANR -> "no_responde"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "fallo_al_iniciar"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "exceso_recursos"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "poca_memoria"
        else -> "otra"
    }

    /**
     * Serialized on the object so that the uncaught-exception handler, evento and the worker's
     * synchronized blocks never interleave file rewrites.
     */
    @Synchronized
    private fun anotar(context: Context, tipo: String, falla: ResumenFalla?, detalle: JSONObject?) {
        val entrada = JSONObject()
            .put("tipo", tipo)
            .put("hora", Instant.now().toString())
            .put("app", BuildConfig.VERSION_NAME)
            .put("appCodigo", BuildConfig.VERSION_CODE)
            .put("variante", BuildConfig.VARIANTE)
            .put("android", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("modelo", "${Build.MANUFACTURER} ${Build.MODEL}")
        if (falla != null) {
            entrada.put("clase", falla.clase)
                .put("causas", JSONArray(falla.causas))
                .put("pila", JSONArray(falla.pila))
        }
        if (detalle != null) entrada.put("detalle", detalle)

        val file = archivo(context)
        file.parentFile?.mkdirs()
        // Reads the whole file and rewrites it, so each note costs O(n). MAX_PENDIENTES keeps n
        // small.
        val lineas = (if (file.exists()) file.readLines() else emptyList()).plus(entrada.toString())
        // Keeps only the newest MAX_PENDIENTES lines. With 20 stored lines and one new entry, the
        // oldest line is lost. The file always ends with a newline.
        file.writeText(lineas.takeLast(MAX_PENDIENTES).joinToString("\n") + "\n")
    }

    /** Encola el envío a la espera de red; los reintentos usan backoff exponencial. */
    fun programarEnvio(context: Context) {
        // Without the file there is nothing to send and no work is enqueued.
        if (!archivo(context).exists()) return // sin pendientes
        val solicitud = OneTimeWorkRequest.Builder(EnviarDiagnostico::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // KEEP leaves an already queued or running send in place, so repeated calls do not stack
        // duplicate work.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("enviar-diagnostico", ExistingWorkPolicy.KEEP, solicitud)
    }

    /**
     * Trabajo que vacía el buzón al backend. Ante un 401 con credencial de diagnóstico,
     * la borra de la configuración y reintenta.
     */
    class EnviarDiagnostico(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
        override fun doWork(): ListenableWorker.Result {
            val file = archivo(applicationContext)
            // Another run may already have emptied the mailbox.
            if (!file.exists()) return Result.success()

            // Bajo el mismo candado que [anotar]: la app puede estar anotando mientras se envía.
            val leidas = synchronized(RegistroFallas) { file.readLines().filter(String::isNotBlank) }
            // Unreadable lines are skipped instead of failing the batch, so one broken entry
            // cannot block the others forever.
            val entradas = leidas.mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            // Drops the lines read for this batch, wherever they still stand: anotar may have
            // trimmed the oldest of them meanwhile, and lines written since then stay.
            fun quitarLote() = synchronized(RegistroFallas) {
                val restantes = file.readLines().filter(String::isNotBlank) - leidas.toSet()
                if (restantes.isEmpty()) file.delete() else file.writeText(restantes.joinToString("\n") + "\n")
            }
            // When every line was unreadable, the file is removed so it is not retried forever.
            if (entradas.isEmpty()) {
                file.delete()
                return Result.success()
            }

            val config = Configuracion(applicationContext)
            return try {
                ApiObberix(config.servidor).diagnostico(config.credencialDiagnostico, entradas)
                // Se eliminan solo las líneas enviadas; las anotadas mientras tanto quedan.
                quitarLote()
                Result.success()
            } catch (error: ApiObberix.ErrorApi) {
                when {
                    // Credencial rechazada: se borra y se reintenta sin ella.
                    error.codigo == 401 && config.credencialDiagnostico != null -> {
                        // Clears the credential, so the retry sends with null.
                        config.credencialDiagnostico = null
                        Result.retry()
                    }
                    // 4xx (menos 429): reintentar no cambia el rechazo; se desecha el lote.
                    error.codigo in 400..499 && error.codigo != 429 -> {
                        // Only this batch's lines are dropped; those noted after it was read stay.
                        quitarLote()
                        Result.success()
                    }
                    else -> Result.retry() // 5xx, 429 u otros: se reintenta con backoff
                }
            } catch (_: Exception) {
                // Network or other unexpected failures keep the file and retry under the
                // exponential backoff set in programarEnvio.
                Result.retry()
            }
        }
    }
}
