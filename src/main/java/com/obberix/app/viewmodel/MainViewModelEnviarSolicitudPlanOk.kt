package com.obberix.app.viewmodel

import com.obberix.app.model.MiPlan

// Hace la llamada del plan con el token de la sesión.
internal suspend fun MainViewModel.enviarSolicitudPlanOk(
    llamada: (String) -> MiPlan, token: String
): MiPlan = llamada(token)
