/*
 * Holds a subscription plan summary parsed from JSON, with its plan offers, payment details, an
 * optional pending plan request and an optional charge. desdeJson reads required keys with get
 * calls, which throw JSONException when a key is missing, and reads optional keys with opt calls
 * that fall back to zero, null or a fixed default. The private helper texto is shared by the
 * top-level, subscription and request readers so that optional strings come out as Kotlin null
 * instead of placeholder text.
 */
package com.obberix.app.model

import org.json.JSONArray
import org.json.JSONObject

data class MiPlan(
  val plan: String,
  val nombrePlan: String,
  val precio: Long,
  val negocios: Int,
  val negociosAdicionales: Int,
  val dispositivosAdicionales: Int,
  val celulares: Int,
  val estado: String?,
  val hasta: String?,
  val diasRestantes: Int?,
  val descuentosPendientes: Int,
  val porcentajeDescuento: Int,
  val aPagar: Long,
  val codigo: String?,
  val planes: List<PlanOferta>,
  val negocioAdicional: Long,
  val dispositivosPorNegocio: Int,
  val dispositivoAdicional: Long,
  val pago: DatosPago,
  val bancosAdicionales: Int = 0,
  val bancoAdicional: Long = 0,
  val solicitud: SolicitudPlan? = null,
  val cobro: Cobro? = null,
  val celularesAbiertos: Int = 0,
  val descuentosEnProximoPago: Int = 0,
  val valorDescuento: Long = 0,
) {
  companion object {
    /**
     * Gives null for a missing key, a JSON null or a blank string, so a value such as "   " is
     * treated the same as an absent one.
     */
    private fun texto(obj: JSONObject, k: String): String? =
      if (obj.isNull(k) || !obj.has(k)) null else obj.optString(k).ifBlank { null }

    /**
     * Fails if plan, nombrePlan, precio, pago or planes is missing, and also if pago lacks llave
     * or whatsapp.
     */
    fun desdeJson(j: JSONObject): MiPlan {
      // Both objects are optional: without suscripcion, estado, hasta and diasRestantes are null;
      // without descuentos, the counts and valor are zero but porcentajeDescuento becomes 50.
      val sus = j.optJSONObject("suscripcion")
      val des = j.optJSONObject("descuentos")
      val pago = j.getJSONObject("pago")
      // The aPagar fallback is precio, so precio 30000 with no aPagar key yields aPagar 30000.
      val planes: JSONArray = j.getJSONArray("planes")
      return MiPlan(
        plan = j.getString("plan"),
        nombrePlan = j.getString("nombrePlan"),
        precio = j.getLong("precio"),
        negocios = j.optInt("negocios"),
        negociosAdicionales = j.optInt("negociosAdicionales"),
        dispositivosAdicionales = j.optInt("dispositivosAdicionales"),
        celulares = j.optInt("celulares"),
        estado = sus?.let { texto(it, "estado") },
        hasta = sus?.let { texto(it, "hasta") },
        diasRestantes = if (sus == null || sus.isNull("diasRestantes") || !sus.has("diasRestantes")) null else sus.optInt("diasRestantes"),
        descuentosPendientes = des?.optInt("pendientes") ?: 0,
        porcentajeDescuento = des?.optInt("porcentaje") ?: 50,
        aPagar = j.optLong("aPagar", j.getLong("precio")),
        codigo = texto(j, "codigo"),
        planes = (0 until planes.length()).map {
          // Each offer must have id, nombre, precio and dispositivos; para is optional.
          val p = planes.getJSONObject(it)
          PlanOferta(p.getString("id"), p.getString("nombre"), p.getLong("precio"), p.getInt("dispositivos"), p.optString("para"))
        },
        negocioAdicional = j.optLong("negocioAdicional"),
        dispositivosPorNegocio = j.optInt("dispositivosPorNegocio"),
        dispositivoAdicional = j.optLong("dispositivoAdicional"),
        pago = DatosPago(pago.getString("llave"), pago.optString("tipo"), pago.optString("nombre"), pago.optString("titular"), pago.getString("whatsapp")),
        bancosAdicionales = j.optInt("bancosAdicionales"),
        bancoAdicional = j.optLong("bancoAdicional"),
        solicitud = j.optJSONObject("solicitud")?.let {
          // sube is true only for tipo exactly "subir"; any other or missing value counts as a
          // non-upgrade.
          SolicitudPlan(
            plan = it.getString("plan"),
            nombrePlan = it.optString("nombrePlan"),
            precio = it.optLong("precio"),
            dispositivos = it.optInt("dispositivos"),
            sube = it.optString("tipo") == "subir",
            aplicaDesde = texto(it, "aplicaDesde"),
          )
        },
        cobro = Cobro.desdeJson(j.optJSONObject("cobro")),
        celularesAbiertos = j.optInt("celularesAbiertos"),
        descuentosEnProximoPago = des?.optInt("enElProximoPago") ?: 0,
        valorDescuento = des?.optLong("valor") ?: 0L,
      )
    }
  }
}
