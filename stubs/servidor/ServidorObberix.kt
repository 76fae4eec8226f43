/*
 * Stand-in for the ObbeRix server, which can't be had here. It answers, over HTTP and the
 * /v1/ws WebSocket (okhttp's MockWebServer), every endpoint that the app's ApiObberix,
 * WebSocketManager, Actualizador and RegistroFallas call, from in-memory state that those calls
 * change. Nothing is seeded but one voice (VozMini) in the voice catalogue: a test (or the README
 * command's --dueno flag) creates accounts and codes through the methods below or through the
 * app's own registration call.
 * Plan and billing answer unpaid; only a test's own call ([marcarPagado]) sets a plan paid.
 *
 * Routes by area: RutasCuenta.kt (activation, sessions, account, phones, sellers),
 * RutasPuntos.kt (businesses, banks, QR), RutasPagos.kt (payments, summaries, reports),
 * RutasPlan.kt (plan, messages, requests, update, diagnostics, receptor, voice files). Archivos.kt
 * writes the report files (xlsx, pdf).
 */
package com.obberix.stubs.servidor

import com.obberix.app.BuildConfig
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ServidorObberix {

    private val http = MockWebServer()

    /** La dirección del servidor, sin barra final: el valor de `Configuracion.servidor`. */
    val url: String get() = http.url("/").toString().removeSuffix("/")

    /** Si no es null, recibe una línea por pedido ("POST /v1/sesion -> 200"). */
    var registro: ((String) -> Unit)? = null

    // ─── Estado en memoria ─
    internal val cuentas = mutableListOf<Cuenta>()
    internal val sesiones = mutableListOf<Sesion>()
    internal val puntos = mutableListOf<Punto>()
    internal val vendedores = mutableListOf<VendedorS>()
    internal val codigos = mutableMapOf<String, CodigoS>()
    val pagos = mutableListOf<PagoS>()
    internal val mensajes = mutableListOf<MensajeS>()
    internal val solicitudes = mutableListOf<SolicitudS>()
    /** Casos de ayuda, interesados, pedidos de baja y SMS recibidos, tal como llegaron. */
    val casos = mutableListOf<JSONObject>()
    /** Los reportes de diagnóstico recibidos. */
    val diagnosticos = mutableListOf<JSONObject>()
    internal val credenciales = mutableSetOf<String>()
    /** Los anuncios que la app confirmó con /v1/punto/pagos/confirmar. */
    val anuncios = mutableListOf<JSONObject>()
    /** La versión que se ofrece; la firma de su manifiesto no es de la app (ver [Actualizacion]). */
    var actualizacion: Actualizacion? = Actualizacion(
        BuildConfig.VERSION_CODE + 1, "3.12.2", "Versión del servidor de prueba.", bytesAlAzar(64 * 1024))
    internal val sockets = mutableMapOf<Long, WebSocket>()
    /** Los archivos de voz publicados con [publicarVoz], por su ruta bajo /voces/obberix/. */
    internal val voces = mutableMapOf<String, ByteArray>()
    private var ultimoId = 0L
    internal fun nuevoId() = ++ultimoId
    private var desfase: Duration = Duration.ZERO

    fun ahora(): Instant = Instant.now().plus(desfase)
    fun hoy(): LocalDate = ahora().atZone(ZONA).toLocalDate()

    // ─── Tabla de precios y catálogo ─
    internal val planes = listOf(
        Plan("basico", "ObbeRix Básico", 14_900, 2, "Un negocio con uno o dos celulares"),
        Plan("plus", "ObbeRix Plus", 24_900, 4, "Un negocio con varias cajas"),
        Plan("pro", "ObbeRix Pro", 39_900, 8, "Varios negocios con vendedores"),
    )

    /** Los bancos que se pueden conectar: id, nombre, medios, pide cuenta, remitente del correo. */
    internal val catalogo = listOf(
        BancoCat("nequi", "Nequi", listOf("sms", "correo"), false, "notificaciones@nequi.example", listOf("890806")),
        BancoCat("bancolombia", "Bancolombia", listOf("correo"), true, "alertas@bancolombia.example", listOf("87400")),
        BancoCat("davivienda", "Davivienda", listOf("correo"), true, "alertas@davivienda.example", listOf("85888")),
        BancoCat("daviplata", "DaviPlata", listOf("correo"), false, "daviplata@davivienda.example", listOf("85888")),
        BancoCat("bbva", "BBVA", listOf("correo"), true, "alertas@bbva.example", emptyList()),
        BancoCat("rappi", "RappiPay", listOf("correo"), false, "notificaciones@rappipay.example", emptyList()),
    )
    data class BancoCat(val id: String, val nombre: String, val medios: List<String>, val pideCuenta: Boolean,
        val de: String, val remitentes: List<String>)

    // ─── Arranque ─
    fun iniciar(puerto: Int = 0): ServidorObberix {
        rutasCuenta(); rutasPuntos(); rutasPagos(); rutasPlan()
        // The voice that the app's bundled catalogue lists (assets/voces/voces.json).
        publicarVoz("mini", VozMini.modelo, VozMini.config().toByteArray())
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); nothing here reads them.
                while (http.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
                return atender(request).also { registro?.invoke("${request.method} ${request.path} -> ${it.status}") }
            }
        }
        http.start(puerto)
        return this
    }

    fun detener() {
        synchronized(this) { sockets.values.forEach { it.close(1001, "servidor detenido") } }
        http.shutdown()
    }

    // ─── Rutas ─
    /** Un pedido: la ruta con sus partes `{nombre}`, la consulta, el token y el cuerpo JSON. */
    class Pedido(val r: RecordedRequest, private val partes: Map<String, String>) {
        fun parte(k: String): String = partes.getValue(k)
        fun id(k: String = "id"): Long = parte(k).toLongOrNull() ?: throw Falla(404, "no_existe")
        fun q(k: String): String? = r.requestUrl?.queryParameter(k)
        val token: String? = r.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.ifBlank { null }
        val cuerpo: JSONObject by lazy {
            try { JSONObject(r.body.clone().readUtf8()) } catch (_: JSONException) { JSONObject() }
        }
    }

    private class Ruta(val metodo: String, val patron: Regex, val nombres: List<String>, val atender: (Pedido) -> Any?)
    private val rutas = mutableListOf<Ruta>()

    /** Registra una ruta: `patron` con partes `{nombre}`; la respuesta es JSONObject, MockResponse o nada (`{}`). */
    fun ruta(metodo: String, patron: String, atender: (Pedido) -> Any?) {
        val nombres = Regex("\\{(\\w+)}").findAll(patron).map { it.groupValues[1] }.toList()
        rutas += Ruta(metodo, Regex(patron.replace(Regex("\\{\\w+}"), "([^/]+)")), nombres, atender)
    }

    private fun atender(r: RecordedRequest): MockResponse {
        val camino = r.requestUrl?.encodedPath ?: return json(400, JSONObject())
        for (ruta in rutas) {
            if (ruta.metodo != r.method) continue
            val m = ruta.patron.matchEntire(camino) ?: continue
            val partes = ruta.nombres.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
            return try {
                when (val res = synchronized(this) { ruta.atender(Pedido(r, partes)) }) {
                    is MockResponse -> res
                    is JSONObject -> json(200, res)
                    else -> json(200, JSONObject())
                }
            } catch (f: Falla) {
                json(f.codigo, JSONObject(f.extra.toString()).also { if (f.error != null) it.put("error", f.error) })
            } catch (e: JSONException) {
                json(400, JSONObject().put("error", "datos_invalidos").put("mensaje", e.message))
            }
        }
        return json(404, JSONObject().put("error", "no_existe"))
    }

    internal fun json(codigo: Int, cuerpo: JSONObject): MockResponse = MockResponse().setResponseCode(codigo)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(cuerpo.toString())

    internal fun archivo(bytes: ByteArray, tipo: String, nombre: String?): MockResponse =
        MockResponse().setHeader("Content-Type", tipo).setBody(okio.Buffer().write(bytes))
            .also { r -> nombre?.let { r.setHeader("Content-Disposition", "attachment; filename=\"$it\"") } }

    // ─── Sesiones y permisos ─
    internal fun cuenta(id: Long): Cuenta = cuentas.first { it.id == id }
    internal fun cuenta(s: Sesion): Cuenta = cuenta(s.cuentaId)
    internal fun punto(id: Long): Punto? = puntos.firstOrNull { it.id == id }
    internal fun vendedor(s: Sesion): VendedorS? = s.vendedorId?.let { id -> vendedores.firstOrNull { it.id == id } }

    /**
     * La sesión del token, o 401. Un vendedor cuyo acceso pasó: 401 `acceso_vencido`.
     * Con [servicio], una cuenta suspendida o sin pagar tras la prueba: 403 `servicio_suspendido`.
     */
    internal fun sesion(p: Pedido, servicio: Boolean = false): Sesion {
        val s = sesiones.firstOrNull { it.token == p.token } ?: throw Falla(401, "sesion_invalida")
        val v = vendedor(s)
        if (v != null && (!v.vigente || v.accesoHasta?.isAfter(ahora()) == false)) throw Falla(401, "acceso_vencido")
        if (servicio && accesoCortado(cuenta(s))) throw Falla(403, "servicio_suspendido")
        s.ultimoUso = ahora()
        return s
    }

    /** Como [sesion], solo para el dueño de la cuenta. */
    internal fun dueno(p: Pedido, servicio: Boolean = false): Sesion =
        sesion(p, servicio).also { if (it.rol != "dueno") throw Falla(403, "solo_dueno") }

    /** Los negocios que la sesión ve: todos los de la cuenta para el dueño, los asignados para un vendedor. */
    internal fun puntosDe(s: Sesion): List<Punto> {
        val v = vendedor(s)
        return puntos.filter { it.cuentaId == s.cuentaId && (v == null || it.id in v.puntos) }
    }

    internal fun puntoDe(s: Sesion, id: Long): Punto = puntosDe(s).firstOrNull { it.id == id } ?: throw Falla(404, "no_existe")

    /**
     * Abre una sesión. Otra sesión del mismo celular (misma instalación) se reemplaza; si ya están
     * abiertos todos los celulares del plan, `cupo_lleno` (con las sesiones que se pueden cerrar si [conLista]).
     */
    internal fun abrirSesion(c: Cuenta, puntoId: Long?, rol: String, v: VendedorS?, disp: JSONObject?, conLista: Boolean = false): Sesion {
        val instalacion = disp?.optString("instalacion")?.ifBlank { null }
        sesiones.filter { it.cuentaId == c.id && instalacion != null && it.instalacion == instalacion }.forEach { cerrarSesion(it) }
        val abiertas = sesiones.filter { it.cuentaId == c.id }
        if (abiertas.size >= cupo(c)) {
            val extra = JSONObject().put("cupo", cupo(c))
                .put("mensaje", "Su cuenta ya tiene abiertos los ${cupo(c)} celulares de su plan. Cierre uno para entrar.")
            if (conLista) extra.put("cerrables", lista(abiertas) {
                JSONObject().put("id", it.id).put("web", false).put("modelo", nulo(it.modelo)).put("ultimoUso", it.ultimoUso.toString())
            })
            throw Falla(409, "cupo_lleno", extra)
        }
        return Sesion(nuevoId(), alAzar(40, "abcdef0123456789"), c.id, puntoId, rol, v?.id,
            disp?.optString("modelo")?.ifBlank { null }, instalacion, ahora()).also { sesiones += it; credenciales += it.credencial }
    }

    /** Cierra la sesión; si su celular está conectado, lo desconecta con 4003 para que revise su acceso. */
    internal fun cerrarSesion(s: Sesion) {
        sesiones.remove(s)
        sockets.remove(s.id)?.close(4003, "sesion cerrada")
    }

    /** Lo que entregan activar, iniciar sesión, registrarse y recuperar la clave. */
    internal fun activacion(s: Sesion): JSONObject {
        val c = cuenta(s)
        val v = vendedor(s)
        val pt = s.puntoId?.let { punto(it) }
        return JSONObject().put("token", s.token).put("tipo", "punto").put("rol", s.rol)
            .put("nombre", v?.nombre ?: c.nombre)
            .put("punto", pt?.let { JSONObject().put("id", it.id).put("nombre", it.nombre) } ?: JSONObject.NULL)
            .put("venceEn", nulo(v?.accesoHasta?.toString()))
            .put("credencialDiagnostico", s.credencial)
            .put("cuenta", if (v == null) cuentaResumen(c) else JSONObject.NULL)
            .put("sinPuntos", puntos.none { it.cuentaId == c.id })
    }

    internal fun cuentaResumen(c: Cuenta): JSONObject = JSONObject().put("idCliente", c.codigoRecomendar)
        .put("nombre", c.nombre).put("tieneFoto", c.foto != null).put("fotoVersion", c.fotoVersion)
        .put("telefono", c.telefono).put("correo", nulo(c.correo))
        .put("terminosPendientes", c.versionTerminos != TERMINOS.version)

    // ─── Plan y cobro: todo sale de la fecha de registro y de lo pagado ─
    internal fun plan(c: Cuenta): Plan = planes.first { it.id == c.plan }
    internal fun negociosAdicionales(c: Cuenta): Int = maxOf(0, puntos.count { it.cuentaId == c.id } - 1)
    internal fun cupo(c: Cuenta): Int = plan(c).dispositivos + negociosAdicionales(c) * DISPOSITIVOS_POR_NEGOCIO
    internal fun aPagar(c: Cuenta): Long = plan(c).precio + negociosAdicionales(c) * NEGOCIO_ADICIONAL
    /** Último día de la prueba: 15 días contando el del registro. */
    internal fun finPrueba(c: Cuenta): LocalDate = c.registradaEn.atZone(ZONA).toLocalDate().plusDays(DIAS_PRUEBA - 1)
    internal fun vence(c: Cuenta): LocalDate = maxOf(c.pagadoHasta ?: finPrueba(c), finPrueba(c))
    internal fun diasRestantes(c: Cuenta): Int = ChronoUnit.DAYS.between(hoy(), vence(c)).toInt()
    /** Hasta cuándo va un día de servicio, como instante (el final de ese día en Colombia), que es como la app lee las fechas del plan. */
    internal fun finDe(d: LocalDate): String = d.plusDays(1).atStartOfDay(ZONA).minusSeconds(1).toInstant().toString()
    /** Desde cuándo rige un día, como instante (su comienzo en Colombia). */
    internal fun inicioDe(d: LocalDate): String = d.atStartOfDay(ZONA).toInstant().toString()

    internal fun estadoCobro(c: Cuenta): String = when {
        c.suspendida -> "suspendido"
        diasRestantes(c) >= 0 -> if (c.pagadoHasta == null) "prueba" else "pagado"
        c.pagadoHasta == null -> "prueba_finalizada"
        else -> "vencido"
    }

    internal fun accesoCortado(c: Cuenta): Boolean = estadoCobro(c) in setOf("suspendido", "prueba_finalizada", "vencido")

    internal fun cobro(c: Cuenta): JSONObject = JSONObject().put("estado", estadoCobro(c))
        .put("vence", finDe(vence(c))).put("diasRestantes", diasRestantes(c))
        .put("recordar", diasRestantes(c) <= 3).put("valor", aPagar(c)).put("llave", LLAVE_PAGO)
        .put("yaPague", c.yaPague?.let { JSONObject().put("valor", it.second).put("graciaHasta", JSONObject.NULL) } ?: JSONObject.NULL)
        .put("enGracia", false).put("graciaHasta", JSONObject.NULL)

    // ─── Avisos por la conexión en vivo ─
    /** Manda [mensaje] a los celulares conectados de la cuenta que ven [puntoId] (null = todos). */
    internal fun avisar(cuentaId: Long, puntoId: Long?, mensaje: JSONObject) {
        mensaje.put("servidorAhora", ahora().toString())
        sesiones.filter { s -> s.cuentaId == cuentaId && (puntoId == null || puntosDe(s).any { it.id == puntoId }) }
            .forEach { sockets[it.id]?.send(mensaje.toString()) }
    }

    /** GET /v1/ws: 401/403 antes de abrir si el acceso no sirve; si sirve, la conexión queda a nombre de la sesión. */
    internal fun conectar(p: Pedido): MockResponse {
        val s = sesion(p, servicio = true)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@ServidorObberix) { sockets.put(s.id, webSocket)?.cancel() }
            }
            // The app confirms over HTTP; a frame with "ids" is taken as the same confirmation.
            override fun onMessage(webSocket: WebSocket, text: String) {
                synchronized(this@ServidorObberix) {
                    runCatching { JSONObject(text).optJSONArray("ids") }.getOrNull()?.let { confirmar(s, it) }
                }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { soltar(s, webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { soltar(s, webSocket) }
        })
    }

    private fun soltar(s: Sesion, ws: WebSocket) = synchronized(this) { sockets.remove(s.id, ws) }

    internal fun confirmar(s: Sesion, ids: JSONArray) {
        val visibles = puntosDe(s).map { it.id }.toSet()
        for (i in 0 until ids.length()) pagos.firstOrNull { it.id == ids.optLong(i) && it.puntoId in visibles }
            ?.let { if (it.confirmadoEn == null) it.confirmadoEn = ahora() }
    }

    // ─── Pagos ─
    /**
     * Registra un pago que llegó a [puntoId] por [banco] y lo manda a los celulares conectados que
     * ven ese negocio. Si el negocio esperaba el pago de prueba de ese banco, el banco queda activo.
     */
    fun registrarPago(puntoId: Long, monto: Long, banco: String = "nequi", pagador: String = "",
        momento: Instant = ahora(), mensaje: String? = null): PagoS = synchronized(this) {
        val pt = punto(puntoId) ?: throw Falla(404, "no_existe")
        if (monto <= 0) throw Falla(400, "monto_invalido")
        val sol = pt.solicitud?.takeIf { it.banco == banco && it.estado == "probando" }
        if (sol != null) activarBanco(pt, sol, monto, pagador)
        val activo = pt.bancos.firstOrNull { it.banco == banco } ?: throw Falla(409, "banco_no_activo")
        activo.ultimoAviso = momento
        val pago = PagoS(nuevoId(), pt.id, monto, pagador.trim(), banco, momento, mensaje,
            anunciar = pt.anuncia && activo.suena && !accesoCortado(cuenta(pt.cuentaId)))
        pagos += pago
        avisar(pt.cuentaId, pt.id, JSONObject().put("tipo", "pago").put("pago", pagoJson(pago)))
        pago
    }

    private fun activarBanco(pt: Punto, sol: SolicitudB, monto: Long, pagador: String) {
        sol.estado = "activo"; sol.pruebaMonto = monto; sol.pruebaPagador = pagador; sol.pruebaRecibido = ahora()
        sol.reemplaza?.let { r -> pt.bancos.removeAll { it.ruta == r } }
        pt.bancos += Banco(sol.banco, sol.nombre, sol.medio, sol.nombreNequi, sol.correo, null,
            if (sol.medio == "sms") "sms" else sol.id.toString())
        if (sol.medio == "sms") pt.nequiNombre = sol.nombreNequi
        avisar(pt.cuentaId, pt.id, JSONObject().put("tipo", "puntos").put("puntos", JSONArray().put(pt.id)))
    }

    internal fun pagoJson(x: PagoS, conMensaje: Boolean = false): JSONObject {
        val pt = punto(x.puntoId)
        return JSONObject().put("id", x.id).put("monto", x.monto).put("fecha", fecha(x.momento)).put("hora", hora(x.momento))
            .put("fechaHora", x.momento.toString()).put("pagador", x.pagador).put("canal", x.banco)
            .put("recibidoEn", x.momento.toString()).put("puntoId", x.puntoId).put("puntoNombre", nulo(pt?.nombre))
            .put("puntoNombreVoz", nulo(pt?.nombreVoz)).put("anunciar", x.anunciar)
            .put("nota", x.nota?.let { (t, a, en) -> JSONObject().put("texto", t).put("autor", a).put("en", en.toString()) } ?: JSONObject.NULL)
            .also { if (conMensaje) it.put("mensaje", nulo(x.mensaje)) }
    }

    // ─── Llamadas de las pruebas (no tienen ruta HTTP, salvo registrarPago: POST /prueba/pagos) ─

    /** Crea una cuenta de dueño como lo haría el registro, con los términos y la política vigentes aceptados. */
    fun crearCuenta(documento: String, clave: String, nombre: String = "Dueño $documento", telefono: String = "3000000000",
        correo: String? = null): Cuenta = synchronized(this) { nuevaCuenta(documento, clave, nombre, telefono, correo, null) }

    internal fun nuevaCuenta(documento: String, clave: String, nombre: String, telefono: String, correo: String?, referidaPor: Long?): Cuenta {
        var codigo: String
        do codigo = "SP" + alAzar(6, "0123456789") while (cuentas.any { it.codigoRecomendar == codigo })
        return Cuenta(nuevoId(), documento, claveHash(documento, clave), nombre, telefono, correo, ahora(), codigo,
            referidaPor, POLITICA.version, TERMINOS.version).also { cuentas += it }
    }

    internal fun claveHash(documento: String, clave: String) = sha256("$documento:$clave".toByteArray())

    fun cuenta(documento: String): Cuenta = synchronized(this) { cuentas.first { it.documento == documento } }

    /** Crea un negocio de la cuenta con [bancos] ya activos (como si su pago de prueba ya hubiera llegado). */
    fun crearNegocio(documento: String, nombre: String, vararg bancos: String = arrayOf("nequi")): Punto = synchronized(this) {
        val c = cuenta(documento)
        Punto(nuevoId(), c.id, nombre, ahora()).also { pt ->
            puntos += pt
            bancos.forEach { b ->
                val cat = catalogo.first { it.id == b }
                val medio = cat.medios.first()
                pt.bancos += Banco(b, cat.nombre, medio, if (medio == "sms") nombre else null,
                    if (medio == "correo") "$b.${pt.id}@correo.example" else null, null, if (medio == "sms") "sms" else nuevoId().toString())
                if (medio == "sms") pt.nequiNombre = nombre
            }
        }
    }

    /** Un código de activación de dueño para [puntoId] (o su primer negocio), válido un día y de un solo uso. */
    fun crearCodigo(documento: String, puntoId: Long? = null): String = synchronized(this) {
        val c = cuenta(documento)
        var codigo: String
        do codigo = alAzar(8) while (codigos.containsKey(codigo) || vendedores.any { it.codigo == codigo })
        codigos[codigo] = CodigoS(codigo, c.id, puntoId ?: puntos.firstOrNull { it.cuentaId == c.id }?.id, ahora().plus(Duration.ofDays(1)))
        codigo
    }

    /** Lo único que marca un plan pagado: [meses] de 30 días desde su vencimiento (o desde hoy si ya pasó). */
    fun marcarPagado(documento: String, meses: Int = 1) = synchronized(this) {
        val c = cuenta(documento)
        c.solicitudPlan?.let { c.plan = it.first }
        c.solicitudPlan = null
        val desde = maxOf(vence(c), hoy().minusDays(1))
        c.pagadoHasta = desde.plusDays(30L * meses)
        c.pagosPlan += PagoPlanS(nuevoId(), "${desde.plusDays(1)} a ${c.pagadoHasta}", ahora(), aPagar(c) * meses, plan(c).nombre)
        c.yaPague = null
        avisar(c.id, null, JSONObject().put("tipo", "servicio"))
    }

    /** Suspende (o reactiva) el servicio de la cuenta; sus celulares conectados se desconectan con 4003. */
    fun suspender(documento: String, suspendida: Boolean = true) = synchronized(this) {
        val c = cuenta(documento)
        c.suspendida = suspendida
        avisar(c.id, null, JSONObject().put("tipo", "servicio"))
        if (suspendida) sesiones.filter { it.cuentaId == c.id }.forEach { sockets.remove(it.id)?.close(4003, "servicio suspendido") }
    }

    /** Mueve el reloj del servidor (vencimientos de la prueba, de los vendedores y de los códigos). */
    fun adelantar(tiempo: Duration) = synchronized(this) { desfase = desfase.plus(tiempo) }

    /** Publica un mensaje en la bandeja de una cuenta (o de todas, con [documento] null). */
    fun enviarMensaje(documento: String?, titulo: String, parrafos: List<String>, importante: Boolean = false,
        accion: String? = null, boton: String? = null, soloDuenos: Boolean = false): Long = synchronized(this) {
        val c = documento?.let { cuenta(it) }
        val m = MensajeS(nuevoId(), c?.id, titulo, parrafos, importante, accion, boton, soloDuenos, ahora())
        mensajes += m
        (if (c != null) listOf(c) else cuentas).forEach { avisar(it.id, null, JSONObject().put("tipo", "mensajes")) }
        m.id
    }

    /** Responde una solicitud de soporte, como lo haría el equipo. */
    fun responderSolicitud(codigo: String, respuesta: String) = synchronized(this) {
        val s = solicitudes.first { it.codigo == codigo }
        s.estado = "resuelta"; s.respuesta = respuesta; s.resueltaEn = ahora(); s.nueva = true; s.novedadEn = ahora()
        avisar(s.cuentaId, null, JSONObject().put("tipo", "solicitudes"))
    }

    /**
     * Publica una voz en el catálogo de voces (GET /voces/obberix/voces.json), con sus archivos
     * modelo.onnx, modelo.onnx.json y probar.mp3; el catálogo lleva el tamaño y el SHA-256 de cada uno.
     */
    fun publicarVoz(id: String, modelo: ByteArray, config: ByteArray, probar: ByteArray = ByteArray(0)) = synchronized(this) {
        voces["$id/modelo.onnx"] = modelo
        voces["$id/modelo.onnx.json"] = config
        voces["$id/probar.mp3"] = probar
    }

    /** El catálogo de las voces publicadas, armado de sus archivos. */
    internal fun catalogoVoces(): JSONObject = JSONObject().put("version", "1").put("voces", JSONArray().apply {
        voces.keys.map { it.substringBefore('/') }.distinct().forEach { id ->
            fun archivo(n: String) = voces.getValue("$id/$n").let { JSONObject().put("ruta", "$id/$n").put("bytes", it.size).put("sha256", sha256(it)) }
            put(JSONObject().put("id", id).put("nombre", id.replaceFirstChar { it.uppercase() }).put("genero", "Femenino")
                .put("modelo", archivo("modelo.onnx")).put("config", archivo("modelo.onnx.json")).put("probar", archivo("probar.mp3")))
        }
    })

    /** El código de recuperación de clave que se habría mandado por SMS. */
    fun codigoRecuperacion(documento: String): String? = synchronized(this) { cuenta(documento).recuperacion?.first }

    companion object {
        const val DIAS_PRUEBA = 15L
        const val NEGOCIO_ADICIONAL = 9_900L
        const val DISPOSITIVOS_POR_NEGOCIO = 2
        const val DISPOSITIVO_ADICIONAL = 4_900L
        const val LLAVE_PAGO = "@OBBERIX"
        val POLITICA = Documento("2025-1", "Política de tratamiento de datos del servidor de prueba de ObbeRix: " +
            "los datos de la cuenta solo viven en la memoria de este proceso.")
        val TERMINOS = Documento("2025-1", "Términos del servicio del servidor de prueba de ObbeRix: " +
            "nada aquí es un cobro real; el plan solo se marca pagado desde una prueba.")
    }

    class Documento(val version: String, val texto: String) {
        val hash: String = sha256(texto.toByteArray())
    }
}

/**
 * `mvn -B -o -q test-compile exec:java -Dexec.args="--puerto 8080 --dueno 10203040 clave-segura 'Tienda Ana'"`:
 * arranca el servidor en este equipo y escribe su dirección; con `--dueno` crea la cuenta, un negocio
 * con Nequi y un código de activación, y los escribe.
 */
fun main(args: Array<String>) {
    val a = args.toList()
    val s = ServidorObberix().iniciar(a.indexOf("--puerto").takeIf { it >= 0 }?.let { a[it + 1].toInt() } ?: 0)
    println("ObbeRix stand-in server: ${s.url}")
    println("Point the app at it: Configuracion.servidor = \"${s.url}\", Configuracion.servidorVoces = \"${s.url}/voces/obberix\"")
    val i = a.indexOf("--dueno")
    if (i >= 0) {
        val (documento, clave) = a[i + 1] to a[i + 2]
        s.crearCuenta(documento, clave)
        val pt = s.crearNegocio(documento, a.getOrElse(i + 3) { "Mi negocio" })
        println("Owner: documento $documento, clave $clave; negocio ${pt.id} «${pt.nombre}» with Nequi")
        println("Activation code: ${s.crearCodigo(documento, pt.id)}")
        println("Post a payment: curl -X POST ${s.url}/prueba/pagos -d '{\"puntoId\":${pt.id},\"monto\":15000,\"banco\":\"nequi\",\"pagador\":\"Ana Pérez\"}'")
    }
    s.registro = { println(it) }
    CountDownLatch(1).await()
}
