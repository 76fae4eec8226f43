/*
 * Collects the WorkInfo lists of the unique work "bajar-voz" and maps the newest entry onto model
 * state: descargaVoz for progress, waiting or error, and vocesListas after a success. The shared
 * enCurso reference records the id of the work last seen running or queued. A success sends the
 * notice and avisarServicioVoz(true) only when its id matches that record. invoke returns only
 * when the collection ends.
 */
package com.obberix.app.viewmodel

import android.app.Application
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.obberix.app.speech.AlmacenVoces
import com.obberix.app.speech.DescargaVoces
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refleja en la pantalla el avance de la descarga del WorkManager, usando el tag del id de voz.
 */
internal class SeguirDescargaVoz(
    private val app: Application,
    private val enCurso: Ref.ObjectRef<UUID?>,
    private val model: MainViewModel,
) {
    suspend operator fun invoke() {
        WorkManager.getInstance(app)
            .getWorkInfosForUniqueWorkFlow("bajar-voz")
            .collect { lista ->
                val info = lista.lastOrNull() ?: run { model.descargaVoz = null; return@collect }
                // The voice id comes from a tag such as "voz:x", giving "x"; without such a tag
                // the emission changes nothing.
                val id = info.tags.firstOrNull { it.startsWith("voz:") }
                    ?.removePrefix("voz:") ?: return@collect
                val wifi = info.tags.contains("wifi")
                when (info.state) {
                    WorkInfo.State.RUNNING -> {
                        enCurso.element = info.id
                        model.descargaVoz = DescargaVoz(
                            id = id,
                            fase = DescargaVoz.Fase.BAJANDO,
                            pct = info.progress.getInt("pct", 0),
                        )
                    }
                    WorkInfo.State.ENQUEUED, WorkInfo.State.BLOCKED -> {
                        enCurso.element = info.id
                        // Queued work tagged "wifi" shows ESPERA_WIFI while DescargaVoces.enWifi
                        // is false; otherwise it shows BAJANDO.
                        val fase = if (wifi && !DescargaVoces.enWifi(app)) {
                            DescargaVoz.Fase.ESPERA_WIFI
                        } else {
                            DescargaVoz.Fase.BAJANDO
                        }
                        model.descargaVoz = DescargaVoz(
                            id = id,
                            fase = fase,
                            pct = model.descargaVoz?.takeIf { it.id == id }?.pct ?: 0,
                        )
                    }
                    WorkInfo.State.SUCCEEDED -> {
                        model.descargaVoz = null
                        val listas = withContext(Dispatchers.IO) { AlmacenVoces.listas(app) }
                        model.vocesListas = listas
                        // A success whose id was never recorded in enCurso only refreshes
                        // vocesListas, with no notice.
                        if (enCurso.element == info.id) {
                            enCurso.element = null
                            if (id == model.vozAvisos)
                                model.avisoVoz =
                                    "Lista: ${model.catalogoVoces?.voz(id)?.nombre ?: id} ya funciona sin internet"
                            model.avisarServicioVoz(true)
                        }
                    }
                    WorkInfo.State.FAILED -> {
                        // A failure shows ERROR at 0 percent unless the voice is already ready.
                        model.descargaVoz =
                            if (id in model.vocesListas) null
                            else DescargaVoz(id, DescargaVoz.Fase.ERROR, 0)
                    }
                    WorkInfo.State.CANCELLED -> {
                        if (model.descargaVoz?.id == id) model.descargaVoz = null
                    }
                }
            }
    }
}
