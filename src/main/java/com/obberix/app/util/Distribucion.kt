package com.obberix.app.util

/**
 * Canal de distribución de la app, fijado al compilar y no por configuración remota.
 */
object Distribucion {

    private const val ES_PLAY = false

    /** Si esta compilación es la de Play Store. */
    val esPlay: Boolean = ES_PLAY

    /**
     * Si se muestra lo relacionado con el cobro. Siempre es lo contrario de [esPlay]:
     * la compilación de Play Store no lo muestra.
     */
    val muestraCobro: Boolean = !ES_PLAY
}
