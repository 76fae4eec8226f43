/*
 * Stand-in for the ObbeRix server (which can't be had here): payments (posted to the stand-in,
 * listed, synced, confirmed, noted), the month summary and the report files computed from them.
 * See ServidorObberix.kt.
 */
package com.obberix.stubs.servidor

import com.obberix.app.logica.Busqueda
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** Los pagos que la sesión ve, del más nuevo al más viejo; con [punto], solo los de ese negocio. */
internal fun ServidorObberix.pagosDe(s: Sesion, punto: Long?): List<PagoS> {
    val ids = puntosDe(s).map { it.id }.filter { punto == null || it == punto }.toSet()
    return pagos.filter { it.puntoId in ids }.sortedByDescending { it.momento }
}

/** desde/hasta de la consulta: `fechas_invalidas` si no se leen o están al revés, `rango_invalido` si pasan de 94 días. */
private fun rango(p: ServidorObberix.Pedido): Pair<LocalDate, LocalDate> {
    val desde = runCatching { LocalDate.parse(p.q("desde")) }.getOrNull()
    val hasta = runCatching { LocalDate.parse(p.q("hasta")) }.getOrNull()
    if (desde == null || hasta == null || hasta.isBefore(desde)) throw Falla(400, "fechas_invalidas")
    if (ChronoUnit.DAYS.between(desde, hasta) > 94) throw Falla(400, "rango_invalido")
    return desde to hasta
}

private fun PagoS.dia(): LocalDate = momento.atZone(ZONA).toLocalDate()

/** Las filas de un reporte: fecha, hora, valor, pagador, banco, negocio y, si se piden, la nota. */
private fun ServidorObberix.filas(lista: List<PagoS>, notas: Boolean): List<List<Any>> =
    listOf(listOf<Any>("Fecha", "Hora", "Valor", "Pagador", "Banco", "Negocio") + (if (notas) listOf("Nota") else emptyList())) +
        lista.map { x ->
            listOf<Any>(fecha(x.momento), hora(x.momento), x.monto, x.pagador, catalogo.firstOrNull { it.id == x.banco }?.nombre ?: x.banco,
                punto(x.puntoId)?.nombre ?: "") + (if (notas) listOf<Any>(x.nota?.first ?: "") else emptyList())
        }

/** El archivo del reporte en [formato] ("xlsx" o "pdf"), o `formato_invalido`. */
private fun ServidorObberix.reporteArchivo(formato: String, titulo: String, lista: List<PagoS>, notas: Boolean, nombre: String) =
    when (formato) {
        "xlsx" -> archivo(Archivos.xlsx(filas(lista, notas) + listOf(listOf<Any>("Total", "", lista.sumOf { it.monto }))),
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "$nombre.xlsx")
        "pdf" -> archivo(Archivos.pdf(titulo, filas(lista, notas).map { f -> f.joinToString("  ·  ") { if (it is Long) "$" + "%,d".format(it).replace(',', '.') else it.toString() } } +
            listOf("", "Total: ${lista.size} pagos por $" + "%,d".format(lista.sumOf { it.monto }).replace(',', '.'))),
            "application/pdf", "$nombre.pdf")
        else -> throw Falla(400, "formato_invalido")
    }

internal fun ServidorObberix.rutasPagos() {
    // The stand-in's own door for a payment that reached a business (there is no bank here).
    ruta("POST", "/prueba/pagos") { p ->
        val b = p.cuerpo
        pagoJson(registrarPago(b.getLong("puntoId"), b.getLong("monto"), b.optString("banco", "nequi"), b.texto("pagador"),
            mensaje = b.texto("mensaje").ifEmpty { null }))
    }

    ruta("GET", "/v1/punto/pagos") { p ->
        val s = sesion(p)
        val (desde, hasta) = rango(p)
        val lista = pagosDe(s, p.q("punto")?.toLongOrNull()).filter { it.dia() in desde..hasta }
        JSONObject().put("total", lista.sumOf { it.monto }).put("cantidad", lista.size)
            .put("pagos", lista(lista) { pagoJson(it) }).put("corte", "c${pagos.maxOfOrNull { it.id } ?: 0}")
    }

    ruta("GET", "/v1/punto/pagos/sincronizar") { p ->
        val s = sesion(p)
        // Without a cursor the sync starts with today's payments.
        val desde = p.q("cursor")?.removePrefix("c")?.toLongOrNull()
        val nuevos = pagosDe(s, null).sortedBy { it.id }.filter { if (desde != null) it.id > desde else it.dia() == hoy() }
        val pagina = nuevos.take(50)
        JSONObject().put("pagos", lista(pagina) { pagoJson(it) })
            .put("cursor", "c${pagina.lastOrNull()?.id ?: desde ?: pagos.maxOfOrNull { it.id } ?: 0}")
            .put("completo", nuevos.size <= 50).put("servidorAhora", ahora().toString())
    }

    ruta("POST", "/v1/punto/pagos/confirmar") { p ->
        val s = sesion(p)
        confirmar(s, p.cuerpo.optJSONArray("ids") ?: JSONArray())
        p.cuerpo.optJSONArray("anuncios")?.let { a -> (0 until a.length()).forEach { anuncios += a.getJSONObject(it) } }
    }

    ruta("GET", "/v1/punto/pagos/{id}") { p ->
        val x = pagosDe(sesion(p), null).firstOrNull { it.id == p.id() } ?: throw Falla(404, "no_existe")
        JSONObject().put("pago", pagoJson(x, conMensaje = true))
    }

    ruta("PUT", "/v1/punto/pagos/{id}/nota") { p ->
        val s = sesion(p)
        // Notes can be written for 35 days after the payment.
        val x = pagosDe(s, null).firstOrNull { it.id == p.id() && it.dia().plusDays(35) >= hoy() } ?: throw Falla(404, "no_existe")
        val texto = p.cuerpo.texto("texto").replace(Regex("\\s+"), " ")
        if (texto.codePointCount(0, texto.length) > 200) throw Falla(400, "nota_larga")
        x.nota = if (texto.isEmpty()) null else Triple(texto, vendedor(s)?.nombre ?: cuenta(s).nombre, ahora())
        avisar(s.cuentaId, x.puntoId, JSONObject().put("tipo", "pago").put("pago", pagoJson(x)))
        JSONObject().put("nota", pagoJson(x).get("nota"))
    }

    ruta("GET", "/v1/punto/resumen") { p ->
        val s = sesion(p)
        val mes = runCatching { YearMonth.parse(p.q("mes")) }.getOrNull() ?: throw Falla(400, "fechas_invalidas")
        val lista = pagosDe(s, p.q("punto")?.toLongOrNull()).filter { YearMonth.from(it.dia()) == mes }
        fun porPunto(xs: List<PagoS>) = lista(xs.groupBy { it.puntoId }.entries) { (id, ps) ->
            JSONObject().put("id", id).put("nombre", punto(id)?.nombre ?: "").put("total", ps.sumOf { it.monto }).put("cantidad", ps.size)
        }
        JSONObject().put("dias", lista(lista.groupBy { it.dia() }.toSortedMap().entries) { (dia, ps) ->
            JSONObject().put("fecha", dia.toString()).put("total", ps.sumOf { it.monto }).put("cantidad", ps.size).put("puntos", porPunto(ps))
        }).put("total", lista.sumOf { it.monto }).put("cantidad", lista.size).put("puntos", porPunto(lista))
    }

    ruta("GET", "/v1/punto/reporte") { p ->
        val s = sesion(p)
        val (desde, hasta) = rango(p)
        val corte = p.q("corte")?.removePrefix("c")?.toLongOrNull() ?: pagos.maxOfOrNull { it.id } ?: 0
        val q = p.q("q").orEmpty()
        val lista = pagosDe(s, p.q("punto")?.toLongOrNull()).filter {
            it.id <= corte && it.dia() in desde..hasta && (p.q("banco") == null || it.banco == p.q("banco")) &&
                (p.q("con_nota") != "1" || it.nota != null) && Busqueda.coincide(it.pagador, it.monto, q)
        }
        if (lista.size > 20_000) throw Falla(400, "demasiados_pagos")
        reporteArchivo(p.q("formato").orEmpty(), "Pagos del $desde al $hasta", lista, p.q("notas") != "0", "obberix-pagos-$desde-a-$hasta")
            .setHeader("X-Reporte-Total", lista.sumOf { it.monto }).setHeader("X-Reporte-Cantidad", lista.size)
            .setHeader("X-Reporte-Corte", "c$corte")
    }

    ruta("GET", "/v1/punto/mes/reporte") { p ->
        val s = sesion(p)
        val mes = runCatching { YearMonth.parse(p.q("mes")) }.getOrNull() ?: throw Falla(400, "fechas_invalidas")
        val lista = pagosDe(s, null).filter { YearMonth.from(it.dia()) == mes }
        if (lista.size > 20_000) throw Falla(400, "demasiados_pagos")
        reporteArchivo(p.q("formato").orEmpty(), "Pagos de $mes", lista, true, "obberix-mes-$mes")
    }

    // ─── Receptor de SMS (no se usa en esta variante de la app) ─
    ruta("GET", "/v1/receptor/config") { p ->
        sesion(p)
        JSONObject().put("remitentes", JSONArray(catalogo.flatMap { it.remitentes }.distinct()))
    }

    ruta("POST", "/v1/receptor/sms") { p ->
        val s = sesion(p)
        val pt = s.puntoId ?: throw Falla(409, "sin_puntos")
        val a = p.cuerpo.optJSONArray("mensajes") ?: JSONArray()
        JSONObject().put("resultados", lista((0 until a.length()).map { a.getJSONObject(it) }) { m ->
            casos += JSONObject(m.toString()).put("tipo", "sms")
            // "Recibiste $15.000 de ANA PEREZ ..." → a payment; anything else is ignored.
            val r = Regex("\\$\\s?([\\d.]+)(?:,\\d+)? de ([^.\\n]+?)(?: en |\\.|$)").find(m.texto("texto"))
            val estado = if (r == null) "ignorado" else runCatching {
                registrarPago(pt, r.groupValues[1].replace(".", "").toLong(), "nequi", r.groupValues[2], mensaje = m.texto("texto")); "pago"
            }.getOrDefault("rechazado")
            JSONObject().put("idLocal", m.optString("idLocal")).put("estado", estado)
        })
    }
}
