package com.obberix.app.logica

import com.obberix.app.model.Pago
import java.time.YearMonth

/** Métricas calculadas de un mes. */
data class CalculoMes(
    val mes: YearMonth,
    val esActual: Boolean,
    val dias: Int,
    val hastaDia: Int,
    val total: Long,
    val cantidad: Int,
    val hayPrev: Boolean,
    val totalAnt: Long,
    val pct: Int,
    val porDia: List<DiaMes>,
    val maxDia: Long,
    val promedio: Double,
    val diaSel: Int,
    val horas: List<Pair<Int, Int>>,
    val horaTop: Int,
    val bancos: List<BancoMes>,
    val verBancos: Boolean,
    val verNegocios: Boolean,
    val negocios: List<NegocioMes>,
    val clientes: List<ClienteMes>,
    val semana: List<Double>,
    val semTop: Int,
    val mayores: List<Pago>,
    val bancosCuenta: List<String>
) {
    /** Indica si la variación porcentual es positiva o nula. */
    val sube get() = pct >= 0
}
