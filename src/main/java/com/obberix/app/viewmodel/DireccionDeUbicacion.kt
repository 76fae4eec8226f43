package com.obberix.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.obberix.app.model.DireccionUbicacion
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Convierte una ubicación en una dirección legible. Si el servidor no la puede
// convertir, se pide que la escriba.
fun MainViewModel.direccionDeUbicacion(
    token: String, lat: Double, lon: Double,
    alTerminar: (DireccionUbicacion?, String?) -> Unit
) {
    viewModelScope.launch {
        try {
            // The server call runs on the IO dispatcher; the callback then runs back on the
            // viewModelScope dispatcher.
            val d = withContext(Dispatchers.IO) { ubicacionApi(token, lat, lon) }
            alTerminar(d, null)
        } catch (e: ApiObberix.ErrorApi) {
            // A 401 is also passed to manejarError, but the caller still gets the fallback message
            // so it can ask for the address to be typed.
            if (e.codigo == 401) { manejarError(e) }
            alTerminar(null, "No pudimos convertir su ubicación en una dirección. " +
                "Escríbala, por favor.")
        } catch (e: Exception) {
            // Any other failure, network or parsing, is reported as a lack of connection.
            alTerminar(null, "No hay conexión con el servidor. Revise el internet.")
        }
    }
}
