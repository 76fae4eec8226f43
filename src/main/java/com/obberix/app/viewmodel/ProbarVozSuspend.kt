/*
 * Plays a voice sample with MuestraVoz.sonar, and if it returns false, runs probarVozSinRed(id) on
 * the main dispatcher instead.
 */
package com.obberix.app.viewmodel

import android.app.Application
import com.obberix.app.logica.VozObberix
import com.obberix.app.speech.MuestraVoz
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.probarVozSuspend(app: Application, voz: VozObberix, id: String) {
    if (MuestraVoz.sonar(app, voz)) return
    withContext(Dispatchers.Main) { probarVozSinRed(id) }
}
