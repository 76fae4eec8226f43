/*
 * Stand-in for the ObbeRix server (which can't be had here): businesses (points) with their
 * photo, Nequi name, banks (request, test payment, active routes) and charging QR. See
 * ServidorObberix.kt.
 */
package com.obberix.stubs.servidor

import com.obberix.app.BuildConfig
import com.obberix.app.logica.QrBreB
import java.time.DayOfWeek
import org.json.JSONObject

internal fun nequiJson(pt: Punto): JSONObject = JSONObject()
    .put("estado", when { pt.nequiSolicitado != null -> "solicitado"; pt.nequiNombre != null -> "activo"; else -> "sin_configurar" })
    .put("nombre", nulo(pt.nequiNombre)).put("solicitado", nulo(pt.nequiSolicitado)).put("nota", JSONObject.NULL)

internal fun contactoJson(pt: Punto): Any = pt.contacto?.let { (n, t, c) -> JSONObject().put("nombre", n).put("telefono", t).put("correo", c) } ?: JSONObject.NULL

internal fun bancoJson(b: Banco): JSONObject = JSONObject().put("banco", b.banco).put("nombre", b.nombre).put("medio", b.medio)
    .put("nombreNequi", nulo(b.nombreNequi)).put("correo", nulo(b.correo)).put("cuenta", nulo(b.cuenta))
    .put("ultimoAviso", nulo(b.ultimoAviso?.toString())).put("ruta", b.ruta).put("suena", b.suena)

internal fun solicitudBancoJson(s: SolicitudB): JSONObject = JSONObject().put("id", s.id).put("codigo", s.codigo)
    .put("banco", s.banco).put("nombre", s.nombre).put("medio", s.medio).put("nombreNequi", nulo(s.nombreNequi))
    .put("correo", nulo(s.correo)).put("proveedor", nulo(s.proveedor)).put("cambia", s.reemplaza != null)
    .put("estado", s.estado).put("ayuda", s.ayuda).put("configuradoEn", nulo(s.configuradoEn?.toString()))
    .put("prueba", if (s.configuradoEn == null) JSONObject.NULL else JSONObject().put("monto", nulo(s.pruebaMonto))
        .put("pagador", nulo(s.pruebaPagador)).put("recibido", nulo(s.pruebaRecibido?.toString())).put("desde", s.configuradoEn.toString()))
    .put("tarjeta", nulo(s.tarjeta)).put("reemplaza", nulo(s.reemplaza)).put("tieneNequi", nulo(s.tieneNequi))

internal fun bancosJson(pt: Punto): JSONObject = JSONObject().put("activos", lista(pt.bancos, ::bancoJson))
    .put("solicitud", pt.solicitud?.takeIf { it.estado != "activo" }?.let(::solicitudBancoJson) ?: JSONObject.NULL)

internal fun puntoJson(pt: Punto): JSONObject = JSONObject().put("id", pt.id).put("nombre", pt.nombre)
    .put("tieneFoto", pt.foto != null).put("fotoVersion", pt.fotoVersion).put("nequi", nequiJson(pt)).put("anuncia", pt.anuncia)
    .put("direccion", nulo(pt.direccion)).put("barrio", nulo(pt.barrio)).put("ciudad", nulo(pt.ciudad))
    .put("contacto", contactoJson(pt)).put("bancos", bancosJson(pt)).put("tipo", nulo(pt.tipo)).put("tipoOtro", nulo(pt.tipoOtro))
    .put("creadoEn", pt.creadoEn.toString()).put("nombreVoz", nulo(pt.nombreVoz))

/** El horario de atención: lunes a sábado de 9 a 18, hora de Colombia. */
internal fun ServidorObberix.horario(): JSONObject {
    val t = ahora().atZone(ZONA)
    val dentro = t.dayOfWeek != DayOfWeek.SUNDAY && t.hour in 9..17
    return JSONObject().put("dentro", dentro).put("texto", "lunes a sábado, 9:00 a. m. a 6:00 p. m.")
        .put("cuando", if (dentro) "en horario de atención" else "el próximo día hábil desde las 9:00 a. m.")
}

/** Valida y guarda los datos de un negocio; solo toca las claves que vienen en [b]. */
private fun ServidorObberix.guardarDatos(pt: Punto, b: JSONObject) {
    val campos = JSONObject()
    fun largo(k: String, min: Int, max: Int, requerido: Boolean) {
        if (!b.has(k)) return
        val v = b.texto(k)
        when {
            v.isEmpty() -> if (requerido) campos.put(k, "falta")
            v.length < min -> campos.put(k, "muy_corto")
            v.length > max -> campos.put(k, "muy_largo")
        }
    }
    largo("nombre", 2, 40, true); largo("direccion", 3, 80, false); largo("barrio", 2, 40, false); largo("ciudad", 2, 40, false)
    largo("tipoOtro", 2, 40, false); largo("nombreVoz", 2, 40, false)
    val nequi = b.texto("nombreNequi")
    if (b.has("nombreNequi") && nequi.length !in 3..40) throw Falla(400, "nombre_nequi_invalido")
    val tercero = b.has("contactoDelPropietario") && !b.optBoolean("contactoDelPropietario", true)
    if (tercero) {
        largo("contactoNombre", 3, 60, true)
        if (!telefonoValido(b.texto("contactoTelefono"))) campos.put("contactoTelefono", "invalido")
        if (b.texto("contactoCorreo").let { it.isNotEmpty() && !correoValido(it) }) campos.put("contactoCorreo", "invalido")
    }
    if (campos.length() > 0) throw Falla(400, "datos_invalidos", JSONObject().put("campos", campos))
    if (tercero && !b.optBoolean("autorizacionTercero")) throw Falla(400, "falta_autorizacion_tercero")
    if (b.has("nombre")) pt.nombre = b.texto("nombre")
    // The same name as the approved one withdraws a pending rename.
    if (b.has("nombreNequi")) pt.nequiSolicitado = nequi.takeIf { it != pt.nequiNombre }
    if (b.has("direccion")) pt.direccion = b.texto("direccion").ifEmpty { null }
    if (b.has("barrio")) pt.barrio = b.texto("barrio").ifEmpty { null }
    if (b.has("ciudad")) pt.ciudad = b.texto("ciudad").ifEmpty { null }
    if (b.has("tipo")) pt.tipo = b.texto("tipo").ifEmpty { null }
    if (b.has("tipoOtro")) pt.tipoOtro = b.texto("tipoOtro").ifEmpty { null }
    if (b.has("nombreVoz")) pt.nombreVoz = b.texto("nombreVoz").ifEmpty { null }
    if (b.has("contactoDelPropietario")) pt.contacto =
        if (tercero) Triple(b.texto("contactoNombre"), b.texto("contactoTelefono"), b.texto("contactoCorreo")) else null
}

internal fun ServidorObberix.rutasPuntos() {
    fun puntosCuenta(s: Sesion) = JSONObject().put("puntos", lista(puntos.filter { it.cuentaId == s.cuentaId }, ::puntoJson))
    fun actual(s: Sesion) = s.puntoId?.let { punto(it) }?.let { JSONObject().put("id", it.id).put("nombre", it.nombre) }
    fun delDueno(p: ServidorObberix.Pedido): Pair<Sesion, Punto> = dueno(p).let { it to puntoDe(it, p.id()) }

    ruta("GET", "/v1/cuenta/puntos") { p -> dueno(p).let { puntosCuenta(it).put("actual", nulo(it.puntoId)) } }

    ruta("POST", "/v1/cuenta/puntos") { p ->
        val s = dueno(p)
        if (puntos.count { it.cuentaId == s.cuentaId } >= 10) throw Falla(409, "demasiados_puntos")
        if (!p.cuerpo.has("nombre")) throw Falla(400, "falta_nombre")
        val pt = Punto(nuevoId(), s.cuentaId, "", ahora())
        guardarDatos(pt, p.cuerpo)
        puntos += pt
        // A session without a business enters the first one it creates.
        if (s.puntoId == null) s.puntoId = pt.id
        avisar(s.cuentaId, null, JSONObject().put("tipo", "puntos").put("puntos", org.json.JSONArray().put(pt.id)))
        JSONObject().put("punto", puntoJson(pt)).put("actual", actual(s) ?: JSONObject.NULL)
    }

    ruta("PUT", "/v1/cuenta/puntos/{id}") { p ->
        val (s, pt) = delDueno(p)
        guardarDatos(pt, p.cuerpo)
        avisar(s.cuentaId, pt.id, JSONObject().put("tipo", "puntos").put("puntos", org.json.JSONArray().put(pt.id)))
        JSONObject().put("punto", puntoJson(pt))
    }

    ruta("POST", "/v1/cuenta/puntos/{id}/eliminar") { p ->
        val (s, pt) = delDueno(p)
        val mios = puntos.filter { it.cuentaId == s.cuentaId }
        if (mios.size == 1) throw Falla(409, "unico_punto")
        puntos.remove(pt)
        val otro = mios.first { it !== pt }
        sesiones.filter { it.puntoId == pt.id }.forEach { it.puntoId = otro.id }
        vendedores.forEach { v -> v.puntos = v.puntos - pt.id }
        avisar(s.cuentaId, null, JSONObject().put("tipo", "puntos").put("puntos", JSONObject.NULL))
        JSONObject().put("actual", actual(s))
    }

    ruta("GET", "/v1/puntos/{id}/foto") { p -> puntoDe(sesion(p), p.id()).foto?.let { archivo(it, "image/jpeg", null) } ?: throw Falla(404, "sin_foto") }
    ruta("POST", "/v1/cuenta/puntos/{id}/foto") { p ->
        val (_, pt) = delDueno(p)
        pt.foto = jpeg(p.cuerpo.texto("foto"))
        JSONObject().put("fotoVersion", ++pt.fotoVersion)
    }

    ruta("POST", "/v1/cuenta/anunciar") { p ->
        val s = dueno(p)
        val pt = puntoDe(s, p.cuerpo.getLong("puntoId"))
        val ruta = p.cuerpo.texto("ruta").ifEmpty { null }
        if (ruta == null) pt.anuncia = p.cuerpo.getBoolean("anunciar")
        else (pt.bancos.firstOrNull { it.ruta == ruta } ?: throw Falla(404, "no_existe")).suena = p.cuerpo.getBoolean("anunciar")
        puntosCuenta(s)
    }

    ruta("POST", "/v1/punto/nequi") { p ->
        val s = dueno(p)
        val pt = s.puntoId?.let { puntoDe(s, it) } ?: throw Falla(409, "sin_puntos")
        guardarDatos(pt, JSONObject().put("nombreNequi", p.cuerpo.texto("nombreNequi")))
        JSONObject().put("estado", nequiJson(pt).getString("estado"))
    }

    ruta("GET", "/v1/punto/servicio") { p ->
        val s = sesion(p)
        val c = cuenta(s)
        JSONObject().put("puntos", lista(puntosDe(s)) {
            JSONObject().put("id", it.id).put("nombre", it.nombre).put("estado", estadoCobro(c)).put("habilitado", !accesoCortado(c))
                .put("hasta", finDe(vence(c))).put("diasRestantes", diasRestantes(c))
        }).put("cobro", if (s.rol == "dueno") cobro(c) else JSONObject.NULL)
    }

    // ─── Bancos ─
    ruta("GET", "/v1/bancos") {
        JSONObject().put("whatsapp", BuildConfig.WHATSAPP_AYUDA).put("bancos", lista(catalogo) { b ->
            JSONObject().put("id", b.id).put("nombre", b.nombre).put("medios", org.json.JSONArray(b.medios)).put("pideCuenta", b.pideCuenta)
                .put("filtro", JSONObject().put("de", b.de).put("asunto", JSONObject.NULL).put("palabras", JSONObject.NULL))
                .put("remitentes", org.json.JSONArray(b.remitentes))
        })
    }

    ruta("GET", "/v1/cuenta/puntos/{id}/bancos") { p -> bancosJson(delDueno(p).second) }

    ruta("POST", "/v1/cuenta/puntos/{id}/bancos") { p ->
        val (s, pt) = delDueno(p)
        val b = p.cuerpo
        val medio = b.texto("medio")
        val cat = catalogo.firstOrNull { it.id == b.texto("banco") && medio in it.medios } ?: throw Falla(400, "banco_no_activo")
        val nombreNequi = b.texto("nombreNequi").ifEmpty { null }
        val correo = b.texto("correo").lowercase().ifEmpty { null }
        if (medio == "sms" && (nombreNequi == null || nombreNequi.length !in 3..40)) throw Falla(400, "nombre_nequi_invalido")
        if (medio == "correo" && (correo == null || !correoValido(correo))) throw Falla(400, "correo_invalido")
        val reemplaza = b.texto("reemplaza").ifEmpty { null }
        if (pt.bancos.any { it.banco == cat.id && it.medio == medio && it.ruta != reemplaza && (correo == null || it.correo == correo) }) throw Falla(409, "ya_activo")
        if (correo != null && puntos.any { o -> o.cuentaId != s.cuentaId && o.bancos.any { it.correo == correo } }) throw Falla(409, "ya_es_de_otro")
        val sol = SolicitudB(nuevoId(), cat.id, cat.nombre, medio, nombreNequi, correo, b.texto("proveedor").ifEmpty { null },
            b.texto("tarjeta").ifEmpty { null }, reemplaza, if (b.has("tieneNequi")) b.optBoolean("tieneNequi") else null)
        pt.solicitud = sol
        JSONObject().put("solicitud", solicitudBancoJson(sol))
    }

    ruta("POST", "/v1/cuenta/puntos/{id}/bancos/{accion}") { p ->
        val (_, pt) = delDueno(p)
        val sol = pt.solicitud?.takeIf { it.estado != "activo" } ?: throw Falla(404, "no_existe")
        when (p.parte("accion")) {
            // From here the first payment of that bank to this business is its test payment.
            "configurado" -> { sol.estado = "probando"; sol.configuradoEn = ahora() }
            "cancelar" -> pt.solicitud = null
            "ayuda" -> {
                sol.ayuda = true
                return@ruta JSONObject().put("whatsapp", BuildConfig.WHATSAPP_AYUDA)
                    .put("mensaje", "Hola, necesito ayuda para conectar ${sol.nombre} en ${pt.nombre} (solicitud ${sol.codigo}).")
            }
            else -> throw Falla(404, "no_existe")
        }
        JSONObject().put("solicitud", solicitudBancoJson(sol))
    }

    ruta("POST", "/v1/cuenta/puntos/{id}/bancos/{ruta}/quitar") { p ->
        val (s, pt) = delDueno(p)
        val ruta = p.parte("ruta")
        val b = pt.bancos.firstOrNull { it.ruta == ruta } ?: throw Falla(404, "no_existe")
        pt.bancos.remove(b)
        pt.qr.remove("${b.banco}/$ruta")
        puntosCuenta(s)
    }

    ruta("GET", "/v1/cuenta/puntos/{id}/nombre-nequi") { p ->
        val (_, pt) = delDueno(p)
        val nombre = p.q("nombre").orEmpty().trim()
        fun libre(n: String) = puntos.none { it !== pt && (it.nequiNombre.equals(n, true) || it.nequiSolicitado.equals(n, true)) }
        JSONObject().put("nombre", nombre).put("libre", libre(nombre)).put("sugerencias", org.json.JSONArray(
            listOfNotNull("$nombre ${pt.ciudad ?: ""}".trim(), "$nombre ${pt.barrio ?: ""}".trim(), "$nombre 2")
                .distinct().filter { it != nombre && it.length <= 40 && libre(it) }))
    }

    ruta("POST", "/v1/cuenta/ayuda") { p ->
        val s = dueno(p)
        casos += JSONObject(p.cuerpo.toString()).put("tipo", "ayuda").put("cuenta", cuenta(s).documento).put("en", ahora().toString())
        JSONObject().put("telefono", BuildConfig.WHATSAPP_AYUDA).put("horario", horario())
    }

    ruta("POST", "/v1/interesados") { p ->
        val tel = p.cuerpo.texto("telefono").filter(Char::isDigit)
        if (!telefonoValido(tel)) throw Falla(400, "telefono_invalido")
        if (casos.count { it.optString("tipo") == "interesado" && it.optString("telefono") == tel } >= 3) throw Falla(429, "demasiados_intentos")
        casos += JSONObject(p.cuerpo.toString()).put("tipo", "interesado").put("telefono", tel)
    }

    // ─── QR de cobro ─
    ruta("GET", "/v1/punto/qr") { p ->
        JSONObject().put("negocios", lista(puntosDe(sesion(p))) { pt ->
            JSONObject().put("id", pt.id).put("nombre", pt.nombre)
                .put("qr", lista(pt.qr.entries) { (k, contenido) ->
                    val (banco, ruta) = k.split("/", limit = 2)
                    val l = QrBreB.leer(contenido)
                    JSONObject().put("ruta", ruta).put("banco", banco).put("nombre", catalogo.firstOrNull { it.id == banco }?.nombre ?: banco)
                        .put("llave", l.llave ?: "").put("titular", nulo(l.titular)).put("contenido", contenido)
                })
                .put("sinQr", lista(pt.bancos.filter { !pt.qr.containsKey("${it.banco}/${it.ruta}") }) {
                    JSONObject().put("ruta", it.ruta).put("banco", it.banco)
                })
        })
    }

    ruta("PUT", "/v1/cuenta/puntos/{id}/qr/{banco}/{ruta}") { p ->
        val (s, pt) = delDueno(p)
        val banco = p.parte("banco")
        val ruta = p.parte("ruta")
        val contenido = p.cuerpo.texto("contenido")
        val l = QrBreB.leer(contenido)
        // An unreadable code is kept as a help case, and the answer says so.
        if (l.error == "qr_invalido") {
            val caso = "Q" + alAzar(6)
            casos += JSONObject().put("tipo", "qr").put("caso", caso).put("punto", pt.id).put("contenido", contenido)
            throw Falla(400, "qr_invalido", JSONObject().put("caso", caso).put("horario", horario()))
        }
        if (l.error != null) throw Falla(400, l.error)
        if (pt.bancos.none { it.banco == banco && it.ruta == ruta }) throw Falla(409, "banco_no_activo")
        val repetida = puntos.filter { it.cuentaId == s.cuentaId }.flatMap { o -> o.qr.entries.map { o to it } }
            .firstOrNull { (o, e) -> !(o === pt && e.key == "$banco/$ruta") && QrBreB.leer(e.value).llave == l.llave }
        if (repetida != null && !p.cuerpo.optBoolean("confirmar")) throw Falla(409, "llave_repetida",
            JSONObject().put("banco", repetida.second.key.substringBefore("/")).put("nombre", repetida.first.nombre))
        pt.qr["$banco/$ruta"] = contenido
        avisar(s.cuentaId, pt.id, JSONObject().put("tipo", "puntos").put("puntos", org.json.JSONArray().put(pt.id)))
    }

    ruta("DELETE", "/v1/cuenta/puntos/{id}/qr/{banco}/{ruta}") { p ->
        val (_, pt) = delDueno(p)
        pt.qr.remove("${p.parte("banco")}/${p.parte("ruta")}") ?: throw Falla(404, "sin_qr")
    }
}
