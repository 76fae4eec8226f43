/*
 * Stand-in for the ObbeRix server (which can't be had here): activation with a code, registration,
 * sessions and their quota, the account, its phones and its sellers. See ServidorObberix.kt.
 */
package com.obberix.stubs.servidor

import java.time.Duration
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** El texto de [k] sin espacios a los lados; "" si falta o es null. */
internal fun JSONObject.texto(k: String): String = if (isNull(k)) "" else optString(k).trim()

/** Un sí del formulario: true, "true", "si", "sí" o "1". */
internal fun JSONObject.si(k: String): Boolean = opt(k).toString().lowercase() in setOf("true", "si", "sí", "1")

internal fun telefonoValido(t: String) = Regex("3\\d{9}").matches(t)
internal fun correoValido(c: String) = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(c)

/** `clave_invalida` con menos de 6 caracteres; `clave_debil` si es fácil de adivinar. */
internal fun validarClave(clave: String, documento: String) {
    if (clave.length < 6) throw Falla(400, "clave_invalida")
    val facil = clave == documento || clave.toSet().size == 1 || "1234567890".contains(clave) || "0987654321".contains(clave) ||
        clave.lowercase() in setOf("password", "contrasena", "obberix", "qwerty", "abc123")
    if (facil) throw Falla(400, "clave_debil")
}

/** Los bytes de una foto en base64: un JPEG de hasta 2 MB, o `foto_invalida`. */
internal fun jpeg(b64: String): ByteArray {
    val b = runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
    if (b == null || b.size < 4 || b.size > 2_000_000 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte()) throw Falla(400, "foto_invalida")
    return b
}

/** Hasta cuándo dura el acceso de un vendedor: "hoy", "semana", "mes", "siempre" o un número de días. */
internal fun ServidorObberix.hastaPorDuracion(d: String): Instant? = when (d.lowercase()) {
    "hoy" -> hoy().plusDays(1).atStartOfDay(ZONA).toInstant()
    "semana" -> ahora().plus(Duration.ofDays(7))
    "mes" -> ahora().plus(Duration.ofDays(30))
    "siempre", "" -> null
    else -> d.removeSuffix("d").toLongOrNull()?.takeIf { it in 1..365 }?.let { ahora().plus(Duration.ofDays(it)) }
        ?: throw Falla(400, "duracion_invalida")
}

internal fun ServidorObberix.rutasCuenta() {
    ruta("GET", "/v1/politica-datos") { documento(ServidorObberix.POLITICA) }
    ruta("GET", "/v1/terminos") { documento(ServidorObberix.TERMINOS) }

    ruta("POST", "/v1/activar") { p ->
        val codigo = p.cuerpo.texto("codigo").uppercase()
        val disp = p.cuerpo.optJSONObject("dispositivo")
        if (p.cuerpo.texto("tipo") != "punto") throw Falla(409, null)
        val delDueno = codigos[codigo]?.takeIf { it.vence.isAfter(ahora()) }
        if (delDueno != null) {
            val s = abrirSesion(cuenta(delDueno.cuentaId), delDueno.puntoId, "dueno", null, disp)
            codigos.remove(codigo)
            return@ruta activacion(s)
        }
        val v = vendedores.firstOrNull { it.vigente && it.codigo == codigo } ?: throw Falla(404, "llave_invalida")
        if (v.accesoHasta?.isAfter(ahora()) == false || (!v.usada && !v.codigoVence.isAfter(ahora()))) throw Falla(404, "llave_vencida")
        val instalacion = disp?.optString("instalacion")
        val otra = sesiones.firstOrNull { it.vendedorId == v.id && it.instalacion != instalacion }
        if (otra != null) throw Falla(409, "llave_en_uso", JSONObject().put("mensaje",
            "Esta llave ya está abierta en otro celular (${otra.modelo ?: "sin modelo"}). Pídale al dueño que la libere."))
        val s = abrirSesion(cuenta(v.cuentaId), v.puntos.firstOrNull(), "vendedor", v, disp)
        v.usada = true
        activacion(s)
    }

    ruta("POST", "/v1/registro/consultar") { p ->
        val doc = p.cuerpo.texto("documento")
        if (!Regex("\\d{5,15}").matches(doc)) throw Falla(400, "documento_invalido")
        JSONObject().put("estado", if (cuentas.any { it.documento == doc }) "registrado" else "libre")
    }

    ruta("POST", "/v1/registro/cuenta") { p ->
        val b = p.cuerpo
        val doc = b.texto("documento")
        if (!Regex("\\d{5,15}").matches(doc)) throw Falla(400, "documento_invalido")
        if (cuentas.any { it.documento == doc }) throw Falla(409, "ya_registrado")
        val nombre = "${b.texto("nombres")} ${b.texto("apellidos")}".trim().ifEmpty { b.texto("nombre") }
        if (nombre.isEmpty()) throw Falla(400, "faltan_nombres")
        if (!nombre.all { it.isLetter() || it in " .'-" }) throw Falla(400, "nombre_invalido")
        val correo = b.texto("correo").lowercase().ifEmpty { null }
        if (correo != null && !correoValido(correo)) throw Falla(400, "correo_invalido")
        val telefono = b.texto("telefono").filter(Char::isDigit)
        if (!telefonoValido(telefono)) throw Falla(400, "telefono_invalido")
        validarClave(b.texto("clave"), doc)
        if (!b.si("acepta") || !b.si("aceptaTerminos")) throw Falla(400, "falta_consentimiento")
        val pol = ServidorObberix.POLITICA
        val ter = ServidorObberix.TERMINOS
        if (b.texto("versionPolitica") != pol.version || b.texto("hashPolitica") != pol.hash) throw Falla(409, "politica_desactualizada")
        if (b.texto("versionTerminos") != ter.version || b.texto("hashTerminos") != ter.hash) throw Falla(409, "terminos_desactualizados")
        val referidor = b.texto("codigoReferido").uppercase().ifEmpty { null }
            ?.let { r -> cuentas.firstOrNull { it.codigoRecomendar == r } ?: throw Falla(400, "codigo_referido_invalido") }
        if (referidor != null && referidor.telefono == telefono) throw Falla(400, "codigo_referido_propio")
        val foto = b.texto("foto").ifEmpty { null }?.let(::jpeg)
        val c = nuevaCuenta(doc, b.texto("clave"), nombre, telefono, correo, referidor?.id)
        if (foto != null) { c.foto = foto; c.fotoVersion = 1 }
        activacion(abrirSesion(c, null, "dueno", null, b.optJSONObject("dispositivo")))
    }

    ruta("POST", "/v1/sesion") { p ->
        val b = p.cuerpo
        val doc = b.texto("documento").filter(Char::isDigit)
        val c = cuentas.firstOrNull { it.documento == doc }
        if (c?.bloqueadaHasta?.isAfter(ahora()) == true) throw Falla(423, "cuenta_bloqueada")
        if (c == null || c.claveHash != claveHash(doc, b.texto("clave"))) {
            // Five wrong passwords in a row lock the account for 15 minutes.
            if (c != null && ++c.fallos >= 5) { c.fallos = 0; c.bloqueadaHasta = ahora().plus(Duration.ofMinutes(15)) }
            throw Falla(401, "datos_incorrectos")
        }
        c.fallos = 0
        val mios = puntos.filter { it.cuentaId == c.id }
        val pt = when {
            b.has("puntoId") -> mios.firstOrNull { it.id == b.getLong("puntoId") } ?: throw Falla(404, "no_existe")
            mios.size > 1 -> throw Falla(409, "varios_negocios",
                JSONObject().put("negocios", lista(mios) { JSONObject().put("id", it.id).put("nombre", it.nombre) }))
            mios.isEmpty() && !b.optBoolean("aceptaSinPuntos") -> throw Falla(409, "sin_negocio")
            else -> mios.firstOrNull()
        }
        if (b.has("cerrarSesion")) sesiones.firstOrNull { it.id == b.getLong("cerrarSesion") && it.cuentaId == c.id }?.let(::cerrarSesion)
        activacion(abrirSesion(c, pt?.id, "dueno", null, b.optJSONObject("dispositivo"), conLista = true))
    }

    // Closing works even for an expired seller, so the phone is always released.
    ruta("POST", "/v1/sesion/cerrar") { p -> sesiones.firstOrNull { it.token == p.token }?.let(::cerrarSesion) ?: throw Falla(401, "sesion_invalida") }

    ruta("POST", "/v1/sesion/olvide") { p ->
        val c = cuentas.firstOrNull { it.documento == p.cuerpo.texto("documento") && it.telefono == p.cuerpo.texto("telefono") }
        if (c != null) {
            if (c.recuperacion?.second?.isAfter(ahora().minus(Duration.ofMinutes(10))) == true) throw Falla(429, "demasiados_intentos")
            // There is no SMS here: the code is kept for codigoRecuperacion(documento).
            c.recuperacion = alAzar(6) to ahora()
        }
    }

    ruta("POST", "/v1/sesion/recuperar") { p ->
        val b = p.cuerpo
        val c = cuentas.firstOrNull { it.documento == b.texto("documento") } ?: throw Falla(400, "codigo_invalido")
        val r = c.recuperacion
        if (r == null || r.first != b.texto("codigo").uppercase() || r.second.isBefore(ahora().minus(Duration.ofMinutes(30))))
            throw Falla(400, "codigo_invalido")
        val nueva = b.texto("claveNueva")
        validarClave(nueva, c.documento)
        if (claveHash(c.documento, nueva) == c.claveHash) throw Falla(400, "clave_repetida")
        c.claveHash = claveHash(c.documento, nueva); c.recuperacion = null; c.bloqueadaHasta = null
        sesiones.filter { it.cuentaId == c.id && it.rol == "dueno" }.forEach(::cerrarSesion)
        activacion(abrirSesion(c, puntos.firstOrNull { it.cuentaId == c.id }?.id, "dueno", null, b.optJSONObject("dispositivo")))
    }

    ruta("POST", "/v1/latido") { p ->
        val s = sesion(p, servicio = true)
        s.ultimoReporte = ahora()
        JSONObject().put("venceEn", nulo(vendedor(s)?.accesoHasta?.toString())).put("servidorAhora", ahora().toString())
    }

    ruta("GET", "/v1/punto/yo") { p ->
        val s = sesion(p)
        val c = cuenta(s)
        val pt = s.puntoId?.let { punto(it) }
        JSONObject()
            .put("dispositivo", JSONObject().put("rol", s.rol).put("nombre", vendedor(s)?.nombre ?: c.nombre)
                .put("venceEn", nulo(vendedor(s)?.accesoHasta?.toString())).put("entroEn", s.desde.toString()))
            .put("punto", pt?.let {
                JSONObject().put("id", it.id).put("nombre", it.nombre).put("tieneFoto", it.foto != null)
                    .put("fotoVersion", it.fotoVersion).put("nequi", nequiJson(it))
                    .put("datos", JSONObject().apply { listOf("direccion" to it.direccion, "barrio" to it.barrio, "ciudad" to it.ciudad)
                        .forEach { (k, v) -> if (v != null) put(k, v) } })
            } ?: JSONObject.NULL)
            .put("numerosNotificacion", JSONArray())
            .put("negocios", lista(puntosDe(s)) { JSONObject().put("id", it.id).put("nombre", it.nombre).put("tieneFoto", it.foto != null).put("fotoVersion", it.fotoVersion) })
            .put("cuenta", if (s.rol == "dueno") cuentaResumen(c) else JSONObject.NULL)
            .put("sinPuntos", puntosDe(s).isEmpty())
    }

    // ─── Cuenta ─
    ruta("POST", "/v1/cuenta/clave") { p ->
        val s = dueno(p)
        val c = cuenta(s)
        if (c.claveHash != claveHash(c.documento, p.cuerpo.texto("claveActual"))) throw Falla(400, "clave_actual_incorrecta")
        val nueva = p.cuerpo.texto("claveNueva")
        validarClave(nueva, c.documento)
        if (claveHash(c.documento, nueva) == c.claveHash) throw Falla(400, "clave_repetida")
        c.claveHash = claveHash(c.documento, nueva)
        val otras = sesiones.filter { it.cuentaId == c.id && it.rol == "dueno" && it !== s }
        otras.forEach(::cerrarSesion)
        JSONObject().put("sesionesCerradas", otras.size)
    }

    ruta("POST", "/v1/cuenta/terminos") { p ->
        val c = cuenta(dueno(p))
        val t = ServidorObberix.TERMINOS
        if (p.cuerpo.texto("version") != t.version || p.cuerpo.texto("hash") != t.hash) throw Falla(409, "terminos_desactualizados")
        c.versionTerminos = t.version
    }

    ruta("GET", "/v1/cuenta/perfil") { p ->
        val s = dueno(p)
        val c = cuenta(s)
        val mios = puntos.filter { it.cuentaId == c.id }
        JSONObject()
            .put("cliente", JSONObject().put("idCliente", c.codigoRecomendar).put("nombre", c.nombre).put("documento", c.documento)
                .put("telefono", c.telefono).put("correo", nulo(c.correo)).put("sinCuenta", false).put("tieneFoto", c.foto != null)
                .put("fotoVersion", c.fotoVersion).put("codigoRecomendar", c.codigoRecomendar).put("desde", fecha(c.registradaEn)))
            .put("negocios", lista(mios) { pt ->
                JSONObject().put("id", pt.id).put("idNegocio", "N${pt.id}").put("nombre", pt.nombre).put("nombreNequi", nulo(pt.nequiNombre))
                    .put("nequiEstado", nequiJson(pt).getString("estado")).put("nequiSolicitado", nulo(pt.nequiSolicitado))
                    .put("tieneFoto", pt.foto != null).put("direccion", nulo(pt.direccion)).put("barrio", nulo(pt.barrio))
                    .put("ciudad", nulo(pt.ciudad)).put("principal", pt === mios.first()).put("fotoVersion", pt.fotoVersion)
                    .put("contacto", contactoJson(pt))
            })
            .put("actual", nulo(s.puntoId)).put("sinPuntos", mios.isEmpty())
    }

    ruta("POST", "/v1/cuenta/correo") { p ->
        val c = cuenta(dueno(p))
        val correo = p.cuerpo.texto("correo").lowercase().ifEmpty { null }
        if (correo != null && !correoValido(correo)) throw Falla(400, "correo_invalido")
        c.correo = correo
        JSONObject().put("correo", nulo(correo))
    }

    ruta("GET", "/v1/cuenta/foto") { p -> cuenta(sesion(p)).foto?.let { archivo(it, "image/jpeg", null) } ?: throw Falla(404, "sin_foto") }
    ruta("POST", "/v1/cuenta/foto") { p ->
        val c = cuenta(dueno(p))
        c.foto = jpeg(p.cuerpo.texto("foto"))
        JSONObject().put("fotoVersion", ++c.fotoVersion)
    }

    ruta("GET", "/v1/cuenta/recomendados") { p ->
        val c = cuenta(dueno(p))
        JSONObject().put("recomendados", lista(cuentas.filter { it.referidaPor == c.id }) { r ->
            val estado = estadoCobro(r)
            JSONObject().put("negocio", puntos.firstOrNull { it.cuentaId == r.id }?.nombre ?: "")
                .put("registradoEn", r.registradaEn.toString())
                .put("estado", when (estado) { "pagado" -> "pago"; "prueba" -> "prueba"; else -> "no" })
                .put("dias", if (estado == "prueba") diasRestantes(r) else JSONObject.NULL)
                .put("sinEmpezar", puntos.none { it.cuentaId == r.id })
        })
    }

    ruta("POST", "/v1/cuenta/eliminar") { p ->
        val c = cuenta(dueno(p))
        if (c.claveHash != claveHash(c.documento, p.cuerpo.texto("clave"))) throw Falla(400, "clave_incorrecta")
        val codigo = c.eliminacion ?: "E${alAzar(6)}"
        c.eliminacion = codigo
        casos += JSONObject().put("tipo", "eliminar").put("cuenta", c.documento).put("codigo", codigo)
            .put("razon", p.cuerpo.texto("razon")).put("texto", p.cuerpo.texto("texto"))
        JSONObject().put("solicitud", JSONObject().put("codigo", codigo)).put("plazo", hoy().plusDays(30).toString())
    }

    // There is no map service here: the location gives the nearest city of [CIUDADES] (within 30 km),
    // and the street address is left for the owner to type.
    ruta("POST", "/v1/cuenta/ubicacion") { p ->
        dueno(p)
        val lat = p.cuerpo.optDouble("lat"); val lon = p.cuerpo.optDouble("lon")
        val (ciudad, km) = CIUDADES.map { (n, la, lo) -> n to distanciaKm(lat, lon, la, lo) }.minBy { it.second }
        if (km.isNaN() || km > 30) throw Falla(422, "sin_direccion")
        JSONObject().put("direccion", JSONObject.NULL).put("barrio", JSONObject.NULL).put("ciudad", ciudad)
    }

    ruta("GET", "/v1/cuenta/celulares") { p ->
        val s = dueno(p)
        val c = cuenta(s)
        val abiertas = sesiones.filter { it.cuentaId == c.id }
        JSONObject().put("cupo", cupo(c)).put("usados", abiertas.size).put("celulares", lista(abiertas) { o ->
            val v = vendedor(o)
            JSONObject().put("id", o.id).put("rol", o.rol).put("nombre", v?.nombre ?: c.nombre).put("modelo", nulo(o.modelo))
                .put("web", false).put("vendedorId", nulo(v?.id)).put("esteCelular", o === s).put("libre", false)
                .put("desde", o.desde.toString()).put("ultimoReporte", nulo(o.ultimoReporte?.toString()))
        })
    }

    ruta("POST", "/v1/cuenta/celulares/{id}/cerrar") { p ->
        val s = dueno(p)
        cerrarSesion(sesiones.firstOrNull { it.id == p.id() && it.cuentaId == s.cuentaId } ?: throw Falla(404, "no_existe"))
    }

    // ─── Vendedores (y accesos por código) ─
    ruta("GET", "/v1/punto/vendedores") { p ->
        val s = dueno(p)
        JSONObject().put("vendedores", lista(vendedores.filter { it.cuentaId == s.cuentaId && it.vigente }) { vendedorJson(it) })
    }

    ruta("POST", "/v1/punto/vendedores") { p ->
        val s = dueno(p, servicio = true)
        val b = p.cuerpo
        val (nombre, telefono, elegidos) = datosVendedor(s, b)
        var codigo: String
        do codigo = alAzar(8) while (codigos.containsKey(codigo) || vendedores.any { it.codigo == codigo })
        val hasta = hastaPorDuracion(b.texto("duracion"))
        val v = VendedorS(nuevoId(), s.cuentaId, nombre, telefono, codigo, minOf(hasta ?: Instant.MAX, ahora().plus(Duration.ofDays(7))),
            hasta, elegidos)
        vendedores += v
        llave(v)
    }

    for (raiz in listOf("/v1/punto/vendedores/{id}", "/v1/punto/accesos/{id}")) {
        /** El vendedor por su id o, en /accesos, por su código. */
        fun elVendedor(p: ServidorObberix.Pedido): Pair<Sesion, VendedorS> {
            val s = dueno(p)
            val k = p.parte("id")
            return s to (vendedores.firstOrNull { it.cuentaId == s.cuentaId && it.vigente && (if (raiz.contains("accesos")) it.codigo == k else it.id.toString() == k) }
                ?: throw Falla(404, "no_existe"))
        }
        ruta("POST", "$raiz/modificar") { p ->
            val (s, v) = elVendedor(p)
            val b = p.cuerpo
            if (!b.has("puntos")) b.put("puntos", JSONArray(v.puntos))
            b.put("autorizacionTercero", true)
            val (nombre, telefono, elegidos) = datosVendedor(s, b)
            v.nombre = nombre; v.telefono = telefono; v.puntos = elegidos
            if (b.has("duracion")) v.accesoHasta = hastaPorDuracion(b.texto("duracion"))
            sesiones.filter { it.vendedorId == v.id && it.puntoId !in elegidos }.forEach { it.puntoId = elegidos.firstOrNull() }
            avisarVendedor(v)
        }
        ruta("POST", "$raiz/quitar") { p ->
            val (_, v) = elVendedor(p)
            v.vigente = false
            sesiones.filter { it.vendedorId == v.id }.forEach(::cerrarSesion)
        }
        ruta("POST", "$raiz/llave-nueva") { p ->
            val (_, v) = elVendedor(p)
            // The old key stops working, and so do the phones that entered with it.
            sesiones.filter { it.vendedorId == v.id }.forEach(::cerrarSesion)
            do v.codigo = alAzar(8) while (codigos.containsKey(v.codigo) || vendedores.count { it.codigo == v.codigo } > 1)
            v.usada = false
            v.codigoVence = minOf(v.accesoHasta ?: Instant.MAX, ahora().plus(Duration.ofDays(7)))
            llave(v)
        }
    }
}

private fun documento(d: ServidorObberix.Documento) = JSONObject().put("version", d.version).put("texto", d.texto).put("hash", d.hash)

/** Nombre, teléfono y negocios de un vendedor, con sus errores. */
private fun ServidorObberix.datosVendedor(s: Sesion, b: JSONObject): Triple<String, String, List<Long>> {
    val nombre = b.texto("nombre")
    if (nombre.isEmpty()) throw Falla(400, "falta_nombre")
    val telefono = b.texto("telefono").filter(Char::isDigit)
    if (!telefonoValido(telefono)) throw Falla(400, "telefono_invalido")
    val mios = puntos.filter { it.cuentaId == s.cuentaId }.map { it.id }
    if (mios.isEmpty()) throw Falla(409, "sin_puntos")
    val a = b.optJSONArray("puntos") ?: JSONArray()
    val elegidos = (0 until a.length()).map { a.getLong(it) }.distinct()
    if (elegidos.isEmpty() || !mios.containsAll(elegidos)) throw Falla(400, "negocios_invalidos")
    if (!b.optBoolean("autorizacionTercero")) throw Falla(400, "falta_autorizacion_tercero")
    return Triple(nombre, telefono, elegidos)
}

private fun ServidorObberix.llave(v: VendedorS) = JSONObject().put("codigo", v.codigo).put("venceEn", v.codigoVence.toString())
    .put("accesoHasta", nulo(v.accesoHasta?.toString())).put("vendedor", vendedorJson(v))

/** Los celulares del vendedor vuelven a leer sus negocios. */
private fun ServidorObberix.avisarVendedor(v: VendedorS) =
    sesiones.filter { it.vendedorId == v.id }.forEach { sockets[it.id]?.send(JSONObject().put("tipo", "puntos").put("puntos", JSONObject.NULL).toString()) }

internal fun ServidorObberix.vendedorJson(v: VendedorS): JSONObject {
    val suyas = sesiones.filter { it.vendedorId == v.id }
    val negocios = v.puntos.mapNotNull { punto(it) }
    return JSONObject().put("id", v.id).put("codigo", v.codigo).put("nombre", v.nombre).put("telefono", v.telefono)
        .put("accesoHasta", nulo(v.accesoHasta?.toString())).put("celulares", suyas.size)
        .put("ultimoReporte", nulo(suyas.mapNotNull { it.ultimoReporte }.maxOrNull()?.toString()))
        .put("puntoId", negocios.firstOrNull()?.id ?: 0).put("puntoNombre", nulo(negocios.firstOrNull()?.nombre))
        .put("vigente", v.accesoHasta?.isAfter(ahora()) != false)
        .put("negocios", lista(negocios) { JSONObject().put("id", it.id).put("nombre", it.nombre) })
}

/** Ciudades de Colombia con sus coordenadas: lo que el servidor de prueba sabe de mapas. */
private val CIUDADES = listOf(
    Triple("Bogotá", 4.7110, -74.0721), Triple("Medellín", 6.2442, -75.5812), Triple("Cali", 3.4516, -76.5320),
    Triple("Barranquilla", 10.9685, -74.7813), Triple("Cartagena", 10.3910, -75.4794), Triple("Bucaramanga", 7.1193, -73.1227),
    Triple("Pereira", 4.8133, -75.6961), Triple("Manizales", 5.0703, -75.5138), Triple("Cúcuta", 7.8939, -72.5078),
    Triple("Santa Marta", 11.2408, -74.1990),
)

/** Distancia entre dos puntos de la Tierra, en kilómetros (haversine). */
private fun distanciaKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
    val h = Math.sin(dLat / 2).let { it * it } + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
    return 2 * 6371 * Math.asin(Math.sqrt(h))
}
