/*
 * Stand-in for the ObbeRix server (which can't be had here): plan and billing (always unpaid:
 * only ServidorObberix.marcarPagado, a test's own call, marks a plan paid), messages, support
 * requests, the app update (not signed with the app's key), diagnostics and the /v1/ws socket.
 * See ServidorObberix.kt.
 */
package com.obberix.stubs.servidor

import com.obberix.app.BuildConfig
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

internal fun ServidorObberix.miPlan(c: Cuenta): JSONObject {
    val pl = plan(c)
    val sol = c.solicitudPlan?.let { (id, tipo) ->
        val o = planes.first { it.id == id }
        JSONObject().put("plan", o.id).put("nombrePlan", o.nombre).put("precio", o.precio).put("dispositivos", o.dispositivos)
            .put("tipo", tipo).put("aplicaDesde", if (tipo == "bajar") inicioDe(vence(c).plusDays(1)) else JSONObject.NULL)
    }
    return JSONObject().put("plan", pl.id).put("nombrePlan", pl.nombre).put("precio", pl.precio)
        .put("planes", lista(planes) {
            JSONObject().put("id", it.id).put("nombre", it.nombre).put("precio", it.precio).put("dispositivos", it.dispositivos).put("para", it.para)
        })
        .put("pago", JSONObject().put("llave", ServidorObberix.LLAVE_PAGO).put("tipo", "Llave Bre-B").put("nombre", "ObbeRix")
            .put("titular", "ObbeRix").put("whatsapp", BuildConfig.WHATSAPP_AYUDA))
        .put("negocios", puntos.count { it.cuentaId == c.id }).put("negociosAdicionales", negociosAdicionales(c))
        .put("dispositivosAdicionales", 0).put("celulares", cupo(c))
        .put("suscripcion", JSONObject().put("estado", estadoCobro(c)).put("hasta", finDe(vence(c))).put("diasRestantes", diasRestantes(c)))
        .put("descuentos", JSONObject().put("pendientes", 0).put("porcentaje", 50).put("enElProximoPago", 0).put("valor", 0))
        .put("aPagar", aPagar(c)).put("codigo", c.codigoRecomendar)
        .put("negocioAdicional", ServidorObberix.NEGOCIO_ADICIONAL).put("dispositivosPorNegocio", ServidorObberix.DISPOSITIVOS_POR_NEGOCIO)
        .put("dispositivoAdicional", ServidorObberix.DISPOSITIVO_ADICIONAL).put("bancosAdicionales", 0).put("bancoAdicional", 0)
        .put("solicitud", sol ?: JSONObject.NULL).put("cobro", cobro(c)).put("celularesAbiertos", sesiones.count { it.cuentaId == c.id })
}

/**
 * Qué pasa al cambiar a [nuevo]: en la prueba (o sin pagar) rige ya; con un mes pagado, subir rige ya y
 * los días que quedan se convierten al precio nuevo, y bajar rige al vencer lo pagado.
 */
private fun ServidorObberix.efecto(c: Cuenta, nuevo: Plan): JSONObject {
    val actual = plan(c)
    if (nuevo.id == actual.id) throw Falla(409, "mismo_plan")
    val pagado = estadoCobro(c) == "pagado"
    val quedan = if (pagado) diasRestantes(c) + 1 else null
    val diasNuevos = if (pagado && nuevo.precio > actual.precio) (quedan!! * actual.precio / nuevo.precio).toInt() else null
    val ya = !pagado || diasNuevos != null
    val celulares = nuevo.dispositivos + negociosAdicionales(c) * ServidorObberix.DISPOSITIVOS_POR_NEGOCIO
    return JSONObject().put("plan", nuevo.id).put("nombrePlan", nuevo.nombre).put("nombrePlanActual", actual.nombre)
        .put("precio", nuevo.precio + negociosAdicionales(c) * ServidorObberix.NEGOCIO_ADICIONAL).put("celulares", celulares)
        .put("sobran", maxOf(0, sesiones.count { it.cuentaId == c.id } - celulares))
        .put("cuando", if (ya) "ya" else "programado").put("aplicaDesde", inicioDe(if (ya) hoy() else vence(c).plusDays(1)))
        .put("vigenteHasta", finDe(vence(c)))
        .put("vigenteHastaNueva", if (diasNuevos != null) finDe(hoy().plusDays(diasNuevos - 1L)) else JSONObject.NULL)
        .put("diasQuedan", nulo(quedan)).put("diasNuevos", nulo(diasNuevos))
}

private fun ServidorObberix.elPlan(id: String?): Plan = planes.firstOrNull { it.id == id } ?: throw Falla(400, "plan_invalido")

internal fun ServidorObberix.rutasPlan() {
    ruta("GET", "/v1/cuenta/plan") { p -> miPlan(cuenta(dueno(p))) }
    ruta("GET", "/v1/cuenta/plan/cambio") { p -> efecto(cuenta(dueno(p)), elPlan(p.q("plan"))) }

    ruta("POST", "/v1/cuenta/plan/cambiar") { p ->
        val c = cuenta(dueno(p))
        val nuevo = elPlan(p.cuerpo.texto("plan"))
        val e = efecto(c, nuevo)
        if (e.getString("cuando") == "ya") {
            c.plan = nuevo.id
            c.solicitudPlan = null
            // Only ever shortens a paid period (its days at the new price); never lengthens it.
            if (!e.isNull("diasNuevos")) c.pagadoHasta = hoy().plusDays(e.getLong("diasNuevos") - 1)
        } else c.solicitudPlan = nuevo.id to "bajar"
        avisar(c.id, null, JSONObject().put("tipo", "servicio"))
        miPlan(c)
    }

    ruta("POST", "/v1/cuenta/plan/solicitud") { p ->
        val c = cuenta(dueno(p))
        val nuevo = elPlan(p.cuerpo.texto("plan"))
        if (nuevo.id == c.plan) throw Falla(409, "mismo_plan")
        // Applied by the next payment of the plan.
        c.solicitudPlan = nuevo.id to (if (nuevo.precio > plan(c).precio) "subir" else "bajar")
        miPlan(c)
    }

    ruta("DELETE", "/v1/cuenta/plan/solicitud") { p -> cuenta(dueno(p)).also { it.solicitudPlan = null }.let { miPlan(it) } }

    // "Ya pagué" is only recorded, to be reviewed; a repeat while it waits is 409.
    ruta("POST", "/v1/cuenta/ya-pague") { p ->
        val c = cuenta(dueno(p))
        if (c.yaPague != null) throw Falla(409, "ya_avisado")
        c.yaPague = ahora() to aPagar(c)
        casos += JSONObject().put("tipo", "ya_pague").put("cuenta", c.documento).put("valor", aPagar(c)).put("en", ahora().toString())
        miPlan(c)
    }

    ruta("GET", "/v1/cuenta/pagos-plan") { p ->
        JSONObject().put("pagos", lista(cuenta(dueno(p)).pagosPlan) {
            JSONObject().put("id", it.id).put("periodo", it.periodo).put("pagadoEn", it.pagadoEn.toString()).put("monto", it.monto)
        })
    }

    ruta("GET", "/v1/cuenta/pagos-plan/{id}/pdf") { p ->
        val c = cuenta(dueno(p))
        val x = c.pagosPlan.firstOrNull { it.id == p.id() } ?: throw Falla(404, "no_existe")
        archivo(Archivos.pdf("Comprobante de pago ObbeRix", listOf("Cliente: ${c.nombre} (${c.documento})", "Plan: ${x.plan}",
            "Periodo: ${x.periodo}", "Pagado el ${fecha(x.pagadoEn)}", "Valor: $" + "%,d".format(x.monto).replace(',', '.'))),
            "application/pdf", "obberix-comprobante-${x.id}.pdf")
    }

    // ─── Mensajes y solicitudes ─
    fun bandeja(s: Sesion): JSONObject {
        val mios = mensajes.filter { (it.cuentaId == null || it.cuentaId == s.cuentaId) && (!it.soloDuenos || s.rol == "dueno") }
            .sortedByDescending { it.desde }
        fun json(m: MensajeS) = JSONObject().put("id", m.id).put("tipo", "novedad").put("importante", m.importante).put("titulo", m.titulo)
            .put("parrafos", org.json.JSONArray(m.parrafos)).put("resumen", m.parrafos.firstOrNull().orEmpty().take(120))
            .put("boton", nulo(m.boton)).put("accion", nulo(m.accion)).put("soloDuenos", m.soloDuenos)
            .put("desde", m.desde.toString()).put("leido", s.cuentaId in m.leidoPor)
        val sinLeer = mios.filter { s.cuentaId !in it.leidoPor }
        val suyas = solicitudes.filter { it.cuentaId == s.cuentaId }
        return JSONObject().put("mensajes", lista(mios, ::json)).put("noLeidos", sinLeer.size)
            .put("importante", sinLeer.firstOrNull { it.importante }?.let(::json) ?: JSONObject.NULL)
            .put("solicitudes", JSONObject().put("nuevas", suyas.count { it.nueva }).put("enProceso", suyas.count { it.estado == "en_proceso" }))
    }

    ruta("GET", "/v1/mensajes") { p -> bandeja(sesion(p)) }
    ruta("POST", "/v1/mensajes/{id}/leido") { p ->
        val s = sesion(p)
        (mensajes.firstOrNull { it.id == p.id() && (it.cuentaId == null || it.cuentaId == s.cuentaId) } ?: throw Falla(404, "no_existe"))
            .leidoPor += s.cuentaId
        bandeja(s)
    }

    fun listaSolicitudes(s: Sesion): JSONObject {
        val suyas = solicitudes.filter { it.cuentaId == s.cuentaId }.sortedByDescending { it.creadaEn }
        return JSONObject().put("solicitudes", lista(suyas) { x ->
            JSONObject().put("codigo", x.codigo).put("tema", x.tema).put("titulo", x.texto.lineSequence().first().take(60))
                .put("negocio", nulo(x.negocio)).put("texto", x.texto).put("estado", x.estado).put("creadaEn", x.creadaEn.toString())
                .put("enProcesoEn", nulo(x.enProcesoEn?.toString())).put("resueltaEn", nulo(x.resueltaEn?.toString()))
                .put("respuesta", nulo(x.respuesta)).put("cerradaPorUsted", x.cerradaPorUsted).put("cerrable", x.estado != "cerrada")
                .put("plazo", "1 día hábil").put("nueva", x.nueva).put("novedadEn", nulo(x.novedadEn?.toString()))
        }).put("abiertas", suyas.count { it.estado in setOf("recibida", "en_proceso") }).put("enProceso", suyas.count { it.estado == "en_proceso" })
            .put("nuevas", suyas.count { it.nueva }).put("horario", horario())
    }

    ruta("GET", "/v1/cuenta/solicitudes") { p -> listaSolicitudes(dueno(p)) }
    ruta("POST", "/v1/cuenta/solicitudes") { p ->
        val s = dueno(p)
        val texto = p.cuerpo.texto("texto")
        if (texto.isEmpty()) throw Falla(400, "falta_texto")
        if (solicitudes.count { it.cuentaId == s.cuentaId && it.estado == "recibida" } >= 5) throw Falla(429, "demasiados_intentos")
        val negocio = if (p.cuerpo.isNull("puntoId")) null else puntoDe(s, p.cuerpo.getLong("puntoId")).nombre
        val x = SolicitudS("S" + alAzar(6), s.cuentaId, p.cuerpo.texto("tema").ifEmpty { "otra" }, negocio, texto, ahora())
        solicitudes += x
        avisar(s.cuentaId, null, JSONObject().put("tipo", "solicitudes"))
        JSONObject().put("solicitud", JSONObject().put("codigo", x.codigo)).put("horario", horario())
    }
    ruta("POST", "/v1/cuenta/solicitudes/vistas") { p -> dueno(p).let { s -> solicitudes.filter { it.cuentaId == s.cuentaId }.forEach { it.nueva = false } } }
    ruta("POST", "/v1/cuenta/solicitudes/{codigo}/cerrar") { p ->
        val s = dueno(p)
        val x = solicitudes.firstOrNull { it.cuentaId == s.cuentaId && it.codigo == p.parte("codigo") } ?: throw Falla(404, "no_existe")
        if (x.estado != "cerrada") { x.estado = "cerrada"; x.cerradaPorUsted = true; x.resueltaEn = x.resueltaEn ?: ahora() }
        listaSolicitudes(s)
    }

    // ─── Actualización de la app ─
    ruta("GET", "/v1/app/actualizacion") { p ->
        val a = actualizacion?.takeIf { p.q("canal") == "punto" } ?: return@ruta JSONObject().put("disponible", false)
        JSONObject().put("disponible", true).put("versionCode", a.versionCode).put("versionName", a.versionName).put("notas", a.notas)
            .put("url", "/v1/app/apk/${a.versionCode}").put("fase", "general")
            .put("manifiesto", JSONObject().put("datos", a.datos).put("firma", a.firma))
    }

    // The APK, resumable with Range: 206 with the tail, 416 past the end.
    ruta("GET", "/v1/app/apk/{version}") { p ->
        val a = actualizacion?.takeIf { it.versionCode.toString() == p.parte("version") } ?: throw Falla(404, "no_existe")
        val desde = p.r.getHeader("Range")?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toLongOrNull() }
        when {
            desde == null -> archivo(a.apk, "application/vnd.android.package-archive", null)
            desde >= a.apk.size -> MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */${a.apk.size}")
            else -> archivo(a.apk.copyOfRange(desde.toInt(), a.apk.size), "application/vnd.android.package-archive", null)
                .setResponseCode(206).setHeader("Content-Range", "bytes $desde-${a.apk.size - 1}/${a.apk.size}")
        }
    }

    // ─── Voces: el catálogo y sus archivos, sin llave (la app los pide a Configuracion.servidorVoces) ─
    ruta("GET", "/voces/obberix/voces.json") { catalogoVoces() }
    ruta("GET", "/voces/obberix/{id}/{archivo}") { p ->
        archivo(voces["${p.parte("id")}/${p.parte("archivo")}"] ?: throw Falla(404, "no_existe"), "application/octet-stream", null)
    }

    // ─── Diagnóstico ─
    ruta("POST", "/v1/diagnostico/credencial") { p -> JSONObject().put("credencial", sesion(p).credencial) }
    ruta("POST", "/v1/diagnostico") { p ->
        if (p.token != null && p.token !in credenciales) throw Falla(401, "credencial_invalida")
        val a = p.cuerpo.optJSONArray("reportes") ?: throw Falla(400, "datos_invalidos")
        if (a.length() > 20) throw Falla(400, "demasiados_reportes")
        (0 until a.length()).forEach { diagnosticos += a.getJSONObject(it) }
    }

    ruta("GET", "/v1/ws") { p -> conectar(p) }
}
