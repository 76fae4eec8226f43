package com.obberix.app.viewmodel

import android.app.Application
import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.model.VersionApp
import java.io.File

// Descarga del APK de la versión indicada. Sigue mientras no se cancele
// (cancelarDescarga) e informa el avance en progresoDescarga.
internal suspend fun MainViewModel.descargarApk(v: VersionApp): File = Actualizador.descargar(
    getApplication<Application>(), config, v,
    { !cancelarDescarga },
    { pct -> progresoDescarga = pct }
)
