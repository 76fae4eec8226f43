/*
 * Builds optional opening-hours data from JSON, giving null when no object is passed.
 */
package com.obberix.app.model

import org.json.JSONObject

/** Horario de atención. */
data class HorarioSol(
    val dentro: Boolean,
    val cuando: String,
    val texto: String,
) {
    companion object {
        /**
         * A missing dentro reads as false, and missing text fields use fixed defaults.
         */
        fun desdeJson(j: JSONObject?): HorarioSol? = j?.let {
            HorarioSol(
                dentro = it.optBoolean("dentro"),
                cuando = it.optString("cuando", "en horario de atención"),
                texto = it.optString("texto", "lunes a sábado, 9:00 a. m. a 6:00 p. m."),
            )
        }
    }
}
