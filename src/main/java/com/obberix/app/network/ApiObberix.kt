/*
 * Wraps the server's HTTP JSON API for the app: each public method builds a path and body, sends
 * it through get, post or put, and turns the reply into a model object. Those three helpers all
 * funnel into ejecutar, which adds the Bearer token when one is given and raises ErrorApi for any
 * non-2xx status. Downloads of files (updates, reports, receipts) bypass ejecutar and stream to a
 * ".parcial" file beside the destination, renaming it only once complete. Every instance shares
 * the two OkHttpClient objects in the companion, so only the server base URL is per instance.
 */
package com.obberix.app.network

import android.util.Base64
import com.obberix.app.logica.Sincronizador
import com.obberix.app.model.BancosPunto
import com.obberix.app.model.BandejaMensajes
import com.obberix.app.model.CasoAyuda
import com.obberix.app.model.CatalogoBancos
import com.obberix.app.model.Cobro
import com.obberix.app.model.CodigoActivacion
import com.obberix.app.model.CuentaResumen
import com.obberix.app.model.DatosPunto
import com.obberix.app.model.DireccionUbicacion
import com.obberix.app.model.EfectoPlan
import com.obberix.app.model.EstadoNequi
import com.obberix.app.model.HorarioSol
import com.obberix.app.model.InfoReporte
import com.obberix.app.model.ListaSolicitudes
import com.obberix.app.model.MiPlan
import com.obberix.app.model.NotaPago
import com.obberix.app.model.Pago
import com.obberix.app.model.PagoPlan
import com.obberix.app.model.Perfil
import com.obberix.app.model.PuntoCuenta
import com.obberix.app.model.QrNegocio
import com.obberix.app.model.Recomendado
import com.obberix.app.model.Resumen
import com.obberix.app.model.ResumenMes
import com.obberix.app.model.RevisionNombre
import com.obberix.app.model.ServicioPunto
import com.obberix.app.model.SolicitudBanco
import com.obberix.app.model.SolicitudEliminar
import com.obberix.app.model.TotalPunto
import com.obberix.app.model.Vendedor
import com.obberix.app.model.VersionApp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * servidor is the base URL; paths are appended to it with no separator, so every path passed in
 * must begin with "/".
 */
class ApiObberix(private val servidor: String) {

    /**
     * Content type used for every JSON body sent by post and put.
     */
    private val json = "application/json; charset=utf-8".toMediaType()

    /** POST /v1/activar: canjea un código de activación por un token. */
    fun activar(codigo: String, dispositivo: JSONObject, tipo: String): Activacion {
        // The dispositivo object is nested as-is under "dispositivo"; its fields are not checked
        // here.
        val body = JSONObject().put("codigo", codigo).put("dispositivo", dispositivo)
            .put("tipo", tipo)
        return activacion(post("/v1/activar", null, body))
    }

    /** La respuesta de iniciar sesión con clave tiene la misma forma que la
     *  de activar con código: token + datos del rol. */
    private fun activacion(r: JSONObject): Activacion {
        // punto and negocio are both optional, so missing blocks leave the matching Activacion
        // fields null instead of failing.
        val punto = r.optJSONObject("punto")
        val negocio = r.optJSONObject("negocio")
        return Activacion(
            token = r.getString("token"),
            tipo = r.getString("tipo"),
            rol = if (r.isNull("rol")) null else r.getString("rol"),
            nombre = r.optString("nombre"),
            puntoId = punto?.optLong("id"),
            puntoNombre = punto?.optString("nombre"),
            negocio = negocio?.let {
                // A negocio block without an inner "punto" object makes getJSONObject throw, so
                // the server must send both together; rol defaults to "dueno" when absent.
                val p = it.getJSONObject("punto")
                Negocio(it.getString("token"), it.optString("rol", "dueno"),
                    p.getLong("id"), p.getString("nombre"))
            },
            venceEn = if (r.isNull("venceEn")) null else r.optString("venceEn").ifBlank { null },
            credencialDiagnostico = r.optString("credencialDiagnostico").ifBlank { null },
            cuenta = CuentaResumen.desdeJson(r.optJSONObject("cuenta")),
            sinPuntos = r.optBoolean("sinPuntos", false),
        )
    }

    /** Credencial del dispositivo para enviar diagnósticos. */
    fun credencialDiagnostico(token: String): String =
        post("/v1/diagnostico/credencial", token, JSONObject())
            .getString("credencial")

    /** Envía reportes de error con la credencial de diagnóstico. */
    fun diagnostico(credencial: String?, reportes: List<JSONObject>) {
        // Works with a null credencial too, in which case ejecutar sends no Authorization header.
        val body = JSONObject().put("reportes", JSONArray(reportes))
        post("/v1/diagnostico", credencial, body)
    }

    /** Consulta el estado de registro de un documento. */
    fun consultarDocumento(documento: String): String =
        post("/v1/registro/consultar", null,
            JSONObject().put("documento", documento)).getString("estado")

    /** Crea la cuenta con los datos del registro. */
    fun registrarCuenta(datos: JSONObject): Activacion =
        activacion(post("/v1/registro/cuenta", null, datos))

    /** Iniciar sesión con documento y clave. [puntoId] elige el negocio;
     *  [cerrarSesion] es el id de una sesión a cerrar (ver [SesionCerrable]). */
    fun iniciarSesion(
        documento: String, clave: String, puntoId: Long?,
        dispositivo: JSONObject, cerrarSesion: Long? = null
    ): Activacion {
        // This reply goes through activacion, so it must carry the same token, tipo and rol fields
        // as the activation reply.
        val body = JSONObject()
            .put("documento", documento).put("clave", clave)
            .put("dispositivo", dispositivo)
            // La app acepta cuentas que aún no tienen puntos.
            .put("aceptaSinPuntos", true)
        // Both keys are added only when set, so the server can tell "not chosen" from any value;
        // cerrarSesion takes an id read from SesionCerrable.deError after a rejected login.
        if (puntoId != null) body.put("puntoId", puntoId)
        if (cerrarSesion != null) body.put("cerrarSesion", cerrarSesion)
        return activacion(post("/v1/sesion", null, body))
    }

    /** Sesiones que se pueden cerrar, tal como vienen en el cuerpo de un error. */
    data class SesionCerrable(
        val id: Long, val web: Boolean, val modelo: String?, val ultimoUso: String?
    ) {
        companion object {
            /**
             * Reads the "cerrables" array from ErrorApi.cuerpo; a body without that array yields
             * an empty list, not an error.
             */
            fun deError(cuerpo: JSONObject): List<SesionCerrable> {
                val arr = cuerpo.optJSONArray("cerrables") ?: return emptyList()
                // id is required (getLong throws if missing), while web falls back to false and
                // modelo turns blank into null.
                return (0 until arr.length()).map { arr.getJSONObject(it) }.map { o ->
                    SesionCerrable(
                        id = o.getLong("id"),
                        web = o.optBoolean("web"),
                        modelo = o.takeIf { !it.isNull("modelo") }?.optString("modelo")?.ifBlank { null },
                        ultimoUso = if (o.isNull("ultimoUso")) null else o.optString("ultimoUso")
                    )
                }
            }
        }
    }

    /**
     * The server's reply body is ignored; only a non-2xx status surfaces, as ErrorApi.
     */
    fun cerrarSesion(token: String) {
        post("/v1/sesion/cerrar", token, JSONObject())
    }

    /** Pide el código de recuperación para documento + teléfono. */
    fun olvideClave(documento: String, telefono: String) {
        // Sent without a token, since the person cannot log in; success only means the request was
        // accepted.
        post("/v1/sesion/olvide", null, JSONObject()
            .put("documento", documento).put("telefono", telefono))
    }

    /** Devuelve cuántas sesiones se cerraron con el cambio. */
    fun cambiarClave(token: String, actual: String, nueva: String): Int {
        val r = post("/v1/cuenta/clave", token, JSONObject()
            .put("claveActual", actual).put("claveNueva", nueva))
        // optInt yields 0 when the server omits the count.
        return r.optInt("sesionesCerradas")
    }

    /**
     * Shared by politica and terminos, whose replies have the same three fields; all three are
     * required by getString.
     */
    data class PoliticaDatos(val version: String, val texto: String, val hash: String)

    /** La versión vigente de la política de datos, con su texto y hash. */
    fun politica(): PoliticaDatos {
        val r = get("/v1/politica-datos", null)
        return PoliticaDatos(r.getString("version"), r.getString("texto"), r.getString("hash"))
    }

    /**
     * Same parsing as politica; the version and hash read here are what aceptarTerminos sends
     * back.
     */
    fun terminos(): PoliticaDatos {
        val r = get("/v1/terminos", null)
        return PoliticaDatos(r.getString("version"), r.getString("texto"), r.getString("hash"))
    }

    /** Acepta la versión y el hash de los términos mostrados. */
    fun aceptarTerminos(token: String, version: String, hash: String) {
        // Sending the hash along with the version ties acceptance to the exact text shown.
        post("/v1/cuenta/terminos", token, JSONObject()
            .put("version", version).put("hash", hash))
    }

    /**
     * Returns a new session, so the caller gets a token just as with iniciarSesion.
     */
    fun recuperarClave(
        documento: String, codigo: String, claveNueva: String, dispositivo: JSONObject
    ): Activacion {
        // Like iniciarSesion, it declares that accounts with no points are accepted.
        val r = post("/v1/sesion/recuperar", null, JSONObject()
            .put("documento", documento).put("codigo", codigo)
            .put("claveNueva", claveNueva).put("dispositivo", dispositivo)
            .put("aceptaSinPuntos", true))
        // Tipo y rol fijos: la recuperación siempre es del dueño de un punto.
        return activacion(r.put("tipo", "punto").put("rol", "dueno"))
    }

    data class Latido(val venceEn: String?, val servidorAhora: Long?)

    /** Devuelve el vencimiento renovado y la hora del servidor. */
    fun latido(token: String, datos: JSONObject): Latido {
        /**
         * The datos object is sent unchanged as the request body.
         */
        val r = post("/v1/latido", token, datos)
        return Latido(
            venceEn = if (r.isNull("venceEn")) null else r.optString("venceEn").ifBlank { null },
            servidorAhora = instante(r.optString("servidorAhora"))
        )
    }

    /** Un instante ISO-8601 en milisegundos, o null si falta o no se entiende. */
    private fun instante(iso: String?): Long? =
        if (iso.isNullOrBlank()) null else runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()

    /** El manifiesto firmado y su firma. null = no hay versión nueva. */
    fun actualizacion(credencial: String?): VersionApp? {
        // The channel is fixed to "punto" in the query; credencial may be null.
        val r = get("/v1/app/actualizacion?canal=punto", credencial)
        // optBoolean treats a missing "disponible" as false, so a malformed reply reads as "no
        // update".
        if (!r.optBoolean("disponible")) return null
        val manifiesto = r.getJSONObject("manifiesto")
        // versionCode, versionName, url and both manifest fields are required; notas falls back to
        // empty text and fase to "general".
        return VersionApp(
            versionCode = r.getInt("versionCode"),
            versionName = r.getString("versionName"),
            notas = r.optString("notas"),
            // La ruta viene relativa al servidor.
            url = servidor + r.getString("url"),
            manifiestoDatos = manifiesto.getString("datos"),
            manifiestoFirma = manifiesto.getString("firma"),
            fase = r.optString("fase", "general"),
        )
    }

    /** Descarga un archivo por tramos reanudables, reportando progreso.
     *
     *  [url] puede ser una ruta relativa al servidor o una completa.
     *  Si el servidor ignora el Range (responde 200, no 206) el tramo
     *  guardado se descarta y se empieza de cero. */
    fun descargar(
        url: String, token: String?, destino: File,
        seguir: () -> Boolean = { true },
        alProgresar: (Float) -> Unit = {},
    ) {
        // The partial file lives next to destino, so a later call with the same destino finds it
        // and resumes.
        val parcial = File(destino.path + ".parcial")
        // Bytes already on disk; e.g. 1000 means the request asks for "bytes=1000-".
        var yaPoseo = if (parcial.exists()) parcial.length() else 0L
        // Any URL starting with "http" (including https) is used whole; anything else is treated
        // as a path on servidor.
        val req = Request.Builder().url(if (url.startsWith("http")) url else "$servidor$url")
        token?.let { req.header("Authorization", "Bearer $it") }
        if (yaPoseo > 0) req.header("Range", "bytes=$yaPoseo-")
        // clienteLargo is used so slow transfers do not hit the short read timeout of the default
        // client.
        clienteLargo.newCall(req.build()).execute().use { r ->
            // 416: el tramo guardado no sirve; se borra para que el reintento baje entero.
            if (r.code == 416) {
                parcial.delete()
                throw IOException("rango inv\u00e1lido")
            }
            // Non-416 failures keep the partial file, so a retry can still resume from it.
            if (!r.isSuccessful) throw ErrorApi(r.code, null)
            val cuerpo = r.body ?: throw IOException("sin cuerpo")
            // Only a 206 answer to an actual Range request counts as a resume; with a 200 the body
            // is the whole file.
            val reanudado = r.code == 206 && yaPoseo > 0
            // Resetting to 0 makes progress start from zero and, together with append=false below,
            // overwrites the old partial file.
            if (!reanudado) yaPoseo = 0L
            // Example: 1000 bytes held and a 206 with contentLength 4000 gives total 5000; an
            // unknown length (-1) gives -1 and disables progress reports.
            val total = cuerpo.contentLength().takeIf { it > 0 }?.plus(yaPoseo) ?: -1
            // The second argument is the append flag, true only when resuming.
            FileOutputStream(parcial, reanudado).use { salida ->
                cuerpo.byteStream().use { entrada ->
                    val buf = ByteArray(64 * 1024)
                    // Starting at yaPoseo makes the first report after resuming already show the
                    // earlier share, e.g. 1000/5000 = 0.2 before new bytes arrive.
                    var leido = yaPoseo
                    while (true) {
                        // seguir is checked before each 64 KiB read; throwing Cancelada closes
                        // both streams through use and leaves the partial file for a later resume.
                        if (!seguir()) throw Cancelada()
                        val n = entrada.read(buf)
                        if (n < 0) break
                        salida.write(buf, 0, n)
                        leido += n
                        // Progress is a fraction from 0 to 1, reported after every chunk when the
                        // total is known.
                        if (total > 0) alProgresar(leido.toFloat() / total)
                    }
                    // Sincroniza con el disco antes de renombrar.
                    salida.fd.sync()
                }
            }
            // The rename happens only after a full read and sync, so destino never holds a
            // half-written file.
            if (!parcial.renameTo(destino)) throw IOException("no se pudo guardar")
        }
    }

    /** Descarga cancelada porque [descargar] dejó de recibir permiso para seguir. */
    class Cancelada : IOException("cancelada")

    /** La foto del punto, o null si no tiene. [version] cambia la URL para no
     *  reusar una copia vieja. */
    fun foto(token: String, puntoId: Long, version: Int = 0): ByteArray? =
        bytes("$servidor/v1/puntos/$puntoId/foto?v=$version", token)

    /** La foto de la cuenta en la [version] indicada, o null si no tiene. */
    fun fotoCuenta(token: String, version: Int): ByteArray? =
        bytes("$servidor/v1/cuenta/foto?v=$version", token)

    /**
     * Returns null for a 404 or an empty body; any other failure raises ErrorApi without a server
     * message.
     */
    private fun bytes(url: String, token: String): ByteArray? {
        /**
         * The full URL is passed in, unlike get and post, which take a path.
         */
        val req = Request.Builder().url(url).header("Authorization", "Bearer $token")
        cliente.newCall(req.build()).execute().use { r ->
            if (r.code == 404) return null
            if (!r.isSuccessful) throw ErrorApi(r.code, null)
            return r.body?.bytes()
        }
    }

    /**
     * The parsed /v1/punto/yo reply; see yoDesdeJson for how each field is filled and its
     * fallbacks.
     */
    data class Yo(
        val puntoId: Long?, val puntoNombre: String?, val tieneFoto: Boolean, val rol: String,
        val nombreDispositivo: String, val venceEn: String?, val nequi: EstadoNequi?,
        val datos: Map<String, String>, val numerosNotificacion: List<String>,
        /** Negocios de la cuenta: id y nombre. */
        val negocios: List<Pair<Long, String>> = emptyList(),
        val entroEn: String? = null,
        val fotoVersion: Int = 0,
        val cuenta: CuentaResumen? = null,
        /** La cuenta aún no tiene puntos. */
        val sinPuntos: Boolean = false,
        /** Por negocio: si tiene foto y la versión de esa foto. */
        val fotosNegocios: Map<Long, Pair<Boolean, Int>> = emptyMap(),
    )

    /** GET /v1/punto/yo. */
    fun yo(token: String): Yo = yoDesdeJson(get("/v1/punto/yo", token))

    /** Un celular con sesión (desde /v1/cuenta/celulares). */
    data class Celular(
        val id: Long, val rol: String, val nombre: String,
        val modelo: String?, val web: Boolean,
        val vendedorId: Long?, val esteCelular: Boolean,
        val libre: Boolean = false,
        val desde: String? = null,
        val ultimoReporte: String? = null,
    )

    /**
     * cupo is null when the server sends no limit, which differs from a cupo of 0.
     */
    data class Celulares(val cupo: Int?, val usados: Int, val lista: List<Celular>)

    /** GET /v1/cuenta/celulares. */
    fun celulares(token: String): Celulares =
        celularesDesdeJson(get("/v1/cuenta/celulares", token))

    /**
     * The id is placed in the path directly; the reply body is ignored.
     */
    fun cerrarCelular(token: String, id: Long) {
        post("/v1/cuenta/celulares/$id/cerrar", token, JSONObject())
    }

    /** Pide la revisión del nombre de la cuenta Nequi. Devuelve el estado. */
    fun solicitarNequi(token: String, nombreNequi: String): String =
        post("/v1/punto/nequi", token, JSONObject().put("nombreNequi", nombreNequi)).getString("estado")

    /** Pagos entre dos fechas, con el total y la cantidad que calcula el servidor. */
    data class DiaConPagos(
        val total: Long, val cantidad: Int, val pagos: List<Pago>,
        val corte: String? = null,
    )

    /**
     * desde and hasta are inserted into the query unencoded, so they must already be URL-safe.
     */
    fun pagosEntre(token: String, desde: String, hasta: String, punto: Long? = null): DiaConPagos {
        // Example: punto 7 adds "&punto=7"; null adds nothing and asks for all points.
        val filtro = if (punto != null) "&punto=$punto" else ""
        val r = get("/v1/punto/pagos?desde=$desde&hasta=$hasta$filtro", token)
        return DiaConPagos(
            total = r.getLong("total"), cantidad = r.getInt("cantidad"),
            pagos = lista(r.getJSONArray("pagos")),
            corte = r.optString("corte").ifBlank { null },
        )
    }

    /** GET /v1/punto/reporte: baja el archivo a [destino] y devuelve los
     *  totales de las cabeceras X-Reporte-* y el nombre que propone el servidor. */
    fun reporte(
        token: String, formato: String, desde: String, hasta: String,
        punto: Long?, busqueda: String, corte: String?, destino: File,
        banco: String? = null, conNota: Boolean = false, notas: Boolean? = null,
    ): InfoReporte {
        // Optional filters are appended only when set, so the server applies its own defaults for
        // the rest.
        val url = buildString {
            append("$servidor/v1/punto/reporte?formato=$formato&desde=$desde&hasta=$hasta")
            punto?.let { append("&punto=$it") }
            banco?.let { append("&banco=$it") }
            // conNota adds con_nota=1 only when true; notas, when set, always sends 1 or 0.
            if (conNota) append("&con_nota=1")
            notas?.let { append("&notas=").append(if (it) "1" else "0") }
            // Only busqueda and corte are encoded; e.g. "pan y leche" becomes "pan+y+leche" in the
            // query.
            if (busqueda.isNotBlank()) append("&q=").append(java.net.URLEncoder.encode(busqueda, "UTF-8"))
            corte?.let { append("&corte=").append(java.net.URLEncoder.encode(it, "UTF-8")) }
        }
        val req = Request.Builder().url(url).header("Authorization", "Bearer $token")
        // Same download pattern as descargar but without resume or progress: stream fully to
        // ".parcial", then rename.
        clienteLargo.newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) {
                // An error body that is missing or not JSON becomes an empty object so ErrorApi
                // can still be built.
                val cuerpo = try { JSONObject(r.body?.string() ?: "") } catch (_: Exception) { JSONObject() }
                throw ErrorApi(r.code, cuerpo.optString("error").takeIf { it.isNotEmpty() }, cuerpo)
            }
            val parcial = File(destino.path + ".parcial")
            // The body is copied in one pass; a failure during the copy leaves only the partial
            // file behind.
            r.body!!.byteStream().use { i -> parcial.outputStream().use { o -> i.copyTo(o) } }
            if (!parcial.renameTo(destino)) throw IOException("no se pudo guardar")
            // Missing or non-numeric X-Reporte headers become -1, so callers can tell "not
            // reported" from zero.
            val total = r.header("X-Reporte-Total")?.toLongOrNull() ?: -1
            val cantidad = r.header("X-Reporte-Cantidad")?.toIntOrNull() ?: -1
            val corteAplicado = r.header("X-Reporte-Corte")
            // Picks a quoted filename from Content-Disposition; e.g. attachment;
            // filename="reporte.csv" gives "reporte.csv", while an unquoted filename yields null.
            val nombre = r.header("Content-Disposition")
                ?.let { Regex("filename=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
            return InfoReporte(total, cantidad, corteAplicado, nombre)
        }
    }

    /** El reporte de un [mes]: baja el archivo al [destino]. */
    fun reporteMes(token: String, formato: String, mes: String, destino: File): InfoReporte {
        // mes and formato are inserted unencoded into the query.
        val url = "$servidor/v1/punto/mes/reporte?formato=$formato&mes=$mes"
        val req = Request.Builder().url(url).header("Authorization", "Bearer $token")
        clienteLargo.newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) {
                val cuerpo = try { JSONObject(r.body?.string() ?: "") } catch (_: Exception) { JSONObject() }
                throw ErrorApi(r.code, cuerpo.optString("error").ifEmpty { null }, cuerpo)
            }
            val parcial = File(destino.path + ".parcial")
            r.body!!.byteStream().use { i -> parcial.outputStream().use { o -> i.copyTo(o) } }
            if (!parcial.renameTo(destino)) throw IOException("no se pudo guardar")
            val nombre = r.header("Content-Disposition")
                ?.let { Regex("filename=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
            // This endpoint's totals are not read from headers, so total, cantidad and corte are
            // fixed at -1, -1 and null.
            return InfoReporte(-1, -1, null, nombre)
        }
    }

    /** La cuenta de esta persona: GET /v1/cuenta/perfil. */
    fun perfil(token: String): Perfil =
        Perfil.desdeJson(get("/v1/cuenta/perfil", token))

    /** Devuelve el correo guardado, o null si quedó sin correo. */
    fun cambiarCorreo(token: String, correo: String): String? {
        val r = post("/v1/cuenta/correo", token, JSONObject().put("correo", correo))
        // A null or blank correo in the reply both mean the account is now without email.
        return if (r.isNull("correo")) null else r.optString("correo").ifBlank { null }
    }

    /** GET /v1/cuenta/recomendados. */
    fun recomendados(token: String): List<Recomendado> =
        get("/v1/cuenta/recomendados", token).getJSONArray("recomendados")
            .let { arr -> (0 until arr.length()).map { Recomendado.desdeJson(arr.getJSONObject(it)) } }

    /**
     * A null razon or texto is sent as an empty string, so both keys are always present.
     */
    fun eliminarCuenta(token: String, clave: String, razon: String?, texto: String?): SolicitudEliminar {
        val r = post("/v1/cuenta/eliminar", token, JSONObject()
            .put("clave", clave).put("razon", razon ?: "").put("texto", texto ?: ""))
        // codigo is null when the reply has no solicitud block or an empty code.
        return SolicitudEliminar(
            codigo = r.optJSONObject("solicitud")?.optString("codigo")?.ifBlank { null },
            plazo = r.optString("plazo").ifBlank { null })
    }

    /** GET /v1/mensajes. */
    fun mensajes(token: String): BandejaMensajes =
        BandejaMensajes.desdeJson(get("/v1/mensajes", token))

    /** POST /v1/mensajes/{id}/leido: marca el mensaje como leído. */
    fun leerMensaje(token: String, id: Long, antes: BandejaMensajes): BandejaMensajes =
        BandejaMensajes.desdeJson(post("/v1/mensajes/$id/leido", token, JSONObject()), antes)

    /** GET /v1/cuenta/solicitudes. */
    fun solicitudes(token: String): ListaSolicitudes =
        ListaSolicitudes.desdeJson(get("/v1/cuenta/solicitudes", token))

    /** Marca las solicitudes como vistas. */
    fun solicitudesVistas(token: String) {
        // The reply body is ignored.
        post("/v1/cuenta/solicitudes/vistas", token, JSONObject())
    }

    /** Devuelve el código de la solicitud y el horario de atención. */
    fun nuevaSolicitud(token: String, tema: String, puntoId: Long?, texto: String): Pair<String, HorarioSol?> {
        // JSONObject.NULL is used because org.json's put with a null value removes the key,
        // whereas here the key must be sent as JSON null.
        val o = post("/v1/cuenta/solicitudes", token, JSONObject()
            .put("tema", tema).put("puntoId", puntoId ?: JSONObject.NULL).put("texto", texto))
        return o.getJSONObject("solicitud").getString("codigo") to HorarioSol.desdeJson(o.optJSONObject("horario"))
    }

    /** Cierra una solicitud y devuelve la lista actualizada. */
    fun cerrarSolicitud(token: String, codigo: String): ListaSolicitudes =
        ListaSolicitudes.desdeJson(post("/v1/cuenta/solicitudes/${java.net.URLEncoder.encode(codigo, "UTF-8")}/cerrar", token, JSONObject()))

    /** GET /v1/cuenta/pagos-plan. */
    fun pagosPlan(token: String): List<PagoPlan> =
        get("/v1/cuenta/pagos-plan", token).getJSONArray("pagos")
            .let { arr -> (0 until arr.length()).map { PagoPlan.desdeJson(arr.getJSONObject(it)) } }

    /** Baja el comprobante del pago (PDF) y devuelve el nombre que propone el servidor. */
    fun comprobantePlan(token: String, id: Long, destino: File): String? {
        // Downloads the PDF with clienteLargo and the same ".parcial"-then-rename steps as
        // reporte.
        val req = Request.Builder().url("$servidor/v1/cuenta/pagos-plan/$id/pdf")
            .header("Authorization", "Bearer $token")
        clienteLargo.newCall(req.build()).execute().use { r ->
            if (!r.isSuccessful) {
                val cuerpo = try { JSONObject(r.body?.string() ?: "") } catch (_: Exception) { JSONObject() }
                throw ErrorApi(r.code, cuerpo.optString("error").takeIf { it.isNotEmpty() }, cuerpo)
            }
            // The partial name is derived from destino, so two downloads to the same destino would
            // share it.
            val parcial = File(destino.path + ".parcial")
            r.body!!.byteStream().use { i -> parcial.outputStream().use { o -> i.copyTo(o) } }
            if (!parcial.renameTo(destino)) throw IOException("no se pudo guardar")
            return r.header("Content-Disposition")
                ?.let { Regex("filename=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
        }
    }

    /** El plan actual de la cuenta. */
    fun plan(token: String): MiPlan =
        MiPlan.desdeJson(get("/v1/cuenta/plan", token))

    /** Registra la solicitud de un plan. */
    fun pedirPlan(token: String, plan: String): MiPlan {
        // The server's reply is the updated plan, parsed the same way as plan().
        val body = JSONObject().put("plan", plan)
        return MiPlan.desdeJson(post("/v1/cuenta/plan/solicitud", token, body))
    }

    /** Retira la solicitud de plan pendiente. */
    fun retirarSolicitudPlan(token: String): MiPlan =
        MiPlan.desdeJson(ejecutar(Request.Builder().url("$servidor/v1/cuenta/plan/solicitud").delete(), token))

    /** Guarda (o cambia) la nota de un pago. */
    fun guardarNota(token: String, pagoId: Long, texto: String): NotaPago? =
        NotaPago.desdeJson(put("/v1/punto/pagos/$pagoId/nota", token,
            JSONObject().put("texto", texto)).optJSONObject("nota"))

    /**
     * Example: a 2 MB JPEG is sent as a single-line Base64 string of about 2.7 MB inside the JSON.
     */
    fun cambiarFotoNegocio(token: String, id: Long, jpeg: ByteArray): Int {
        // NO_WRAP keeps the Base64 output free of line breaks.
        val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val r = post("/v1/cuenta/puntos/$id/foto", token, JSONObject().put("foto", b64))
        // The new version number can be passed to foto so the next download uses a fresh URL; 0 if
        // the server omits it.
        return r.optInt("fotoVersion")
    }

    /**
     * Same encoding and return value as cambiarFotoNegocio, for the account photo.
     */
    fun cambiarFotoCuenta(token: String, jpeg: ByteArray): Int {
        val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        return post("/v1/cuenta/foto", token, JSONObject().put("foto", b64)).optInt("fotoVersion")
    }

    /** Un pago con su mensaje, o null si no tiene mensaje. */
    fun pagoDetalle(token: String, id: Long): Pair<Pago, String?> {
        val o = get("/v1/punto/pagos/$id", token).getJSONObject("pago")
        // A JSON null mensaje is kept as null rather than turned into text.
        return Pago.desdeJson(o) to if (o.isNull("mensaje")) null else o.optString("mensaje")
    }

    /** GET /v1/punto/pagos/sincronizar: sin [cursor] pide desde el principio;
     *  con él, continúa desde donde quedó. */
    fun sincronizar(token: String, cursor: String?): Sincronizador.Pagina {
        // The cursor is encoded because it is opaque server text placed in the query.
        val q = if (cursor != null) "?cursor=${java.net.URLEncoder.encode(cursor, "UTF-8")}" else ""
        val r = get("/v1/punto/pagos/sincronizar$q", token)
        // cursor and completo are required; the returned cursor is what the next call passes in to
        // continue.
        return Sincronizador.Pagina(
            lista(r.getJSONArray("pagos")),
            r.getString("cursor"), r.getBoolean("completo"),
            servidorAhora = instante(r.optString("servidorAhora"))
        )
    }

    /**
     * Shared by pagosEntre and sincronizar so both parse payments with Pago.desdeJson.
     */
    private fun lista(a: JSONArray) = (0 until a.length()).map { Pago.desdeJson(a.getJSONObject(it)) }

    fun confirmar(token: String, ids: Collection<Long>, anuncios: List<JSONObject>) {
        // ids become a JSON array of numbers; anuncios are passed through as given.
        val body = JSONObject().put("ids", JSONArray(ids)).put("anuncios", JSONArray(anuncios))
        post("/v1/punto/pagos/confirmar", token, body)
    }

    fun servicio(token: String): Pair<List<ServicioPunto>, Cobro?> {
        val r = get("/v1/punto/servicio", token)
        // Each element goes through ServicioPunto.desdeJson; a missing "puntos" array throws.
        val puntos = (0 until r.getJSONArray("puntos").length())
            .map { ServicioPunto.desdeJson(r.getJSONArray("puntos").getJSONObject(it)) }
        // cobro may be null when the reply has no cobro block.
        val cobro = Cobro.desdeJson(r.optJSONObject("cobro"))
        return puntos to cobro
    }

    fun resumenMes(token: String, mes: String, punto: Long? = null): ResumenMes {
        val filtro = if (punto != null) "&punto=$punto" else ""
        val r = get("/v1/punto/resumen?mes=$mes$filtro", token)
        // One Resumen per entry in "dias", in the order the server sends them.
        val dias = (0 until r.getJSONArray("dias").length()).map { i ->
            val d = r.getJSONArray("dias").getJSONObject(i)
            // Builds id → (total, cantidad) per point for that day; a repeated id keeps the last
            // entry, and a day without "puntos" gets an empty map.
            val porPunto = d.optJSONArray("puntos")?.let { arr ->
                (0 until arr.length()).map { arr.getJSONObject(it) }
                    .associate { p -> p.getLong("id") to (p.getLong("total") to p.getInt("cantidad")) }
            } ?: emptyMap()
            Resumen(d.getString("fecha"), d.getLong("total"), d.getInt("cantidad"), porPunto)
        }
        // Month totals per point, or an empty list when the reply has none.
        val puntos = r.optJSONArray("puntos")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .map { p -> TotalPunto(p.getLong("id"), p.optString("nombre"), p.getLong("total"), p.getInt("cantidad")) }
        } ?: emptyList()
        // optLong and optInt give 0 when the month totals are missing.
        return ResumenMes(dias, r.optLong("total"), r.optInt("cantidad"), puntos)
    }

    /**
     * The "vendedores" array is required; each element is parsed with Vendedor.desdeJson.
     */
    fun vendedores(token: String): List<Vendedor> {
        val a = get("/v1/punto/vendedores", token).getJSONArray("vendedores")
        return (0 until a.length()).map { Vendedor.desdeJson(a.getJSONObject(it)) }
    }

    /** La ruta de un vendedor (o de un acceso temporal, por su código). */
    private fun rutaVendedor(v: Vendedor, accion: String): String =
        if (v.id != null) "/v1/punto/vendedores/${v.id}/$accion"
        else "/v1/punto/accesos/${v.codigo}/$accion"

    /** Da acceso y devuelve el código de activación y el vendedor creado, si viene. */
    fun darAcceso(token: String, nombre: String, telefono: String, duracion: String,
        puntos: List<Long>, autorizacionTercero: Boolean): Pair<CodigoActivacion, Vendedor?> {
        // The list of point ids is sent as a JSON array of numbers.
        val r = post("/v1/punto/vendedores", token, JSONObject()
            .put("nombre", nombre).put("telefono", telefono)
            .put("duracion", duracion).put("puntos", JSONArray(puntos))
            .put("autorizacionTercero", autorizacionTercero))
        // The activation code is read from the top-level reply, while the vendor, if any, comes
        // from the nested "vendedor" block.
        val codigo = CodigoActivacion.desdeJson(r)
        val vendedor = r.optJSONObject("vendedor")?.let(Vendedor::desdeJson)
        return codigo to vendedor
    }

    /**
     * Routed through rutaVendedor, so a vendor with an id uses its vendor path and one without
     * uses its access code.
     */
    fun modificarVendedor(token: String, v: Vendedor, nombre: String, telefono: String, duracion: String?, puntos: List<Long>?) {
        val body = JSONObject().put("nombre", nombre).put("telefono", telefono)
        // duracion is sent only when given, so null leaves the current duration unchanged on the
        // server side of the request.
        duracion?.let { body.put("duracion", it) }
        // Points are sent only for vendors with an id; for an access code they are dropped even
        // when provided.
        if (puntos != null && v.id != null) body.put("puntos", JSONArray(puntos))
        post(rutaVendedor(v, "modificar"), token, body)
    }

    /**
     * Example: a vendor with id 5 posts to /v1/punto/vendedores/5/quitar; one with no id and code
     * "ABC" posts to /v1/punto/accesos/ABC/quitar.
     */
    fun quitarAcceso(token: String, v: Vendedor) {
        post(rutaVendedor(v, "quitar"), token, JSONObject())
    }

    /**
     * Issues a new activation code for the same vendor or access, returned together with the
     * vendor when the server includes it.
     */
    fun llaveNueva(token: String, v: Vendedor): Pair<CodigoActivacion, Vendedor?> {
        val r = post(rutaVendedor(v, "llave-nueva"), token, JSONObject())
        // codigo is required; venceEn falls back to empty text when missing.
        val codigo = CodigoActivacion(
            r.getString("codigo"), r.optString("venceEn"),
            // optString devolvería "" para un null; se respeta el null.
            if (r.isNull("accesoHasta")) null else r.optString("accesoHasta"))
        return codigo to r.optJSONObject("vendedor")?.let(Vendedor::desdeJson)
    }

    /** GET /v1/cuenta/puntos: el punto actual (si hay) y los puntos de la cuenta. */
    fun puntosCuenta(token: String): Pair<Long?, List<PuntoCuenta>> {
        val r = get("/v1/cuenta/puntos", token)
        // actual is null when the key is absent or JSON null.
        val actual = if (r.isNull("actual") || !r.has("actual")) null else r.getLong("actual")
        val a = r.getJSONArray("puntos")
        return actual to (0 until a.length()).map { PuntoCuenta.desdeJson(a.getJSONObject(it)) }
    }

    /** Devuelve el punto creado y, si viene, el punto actual (id y nombre). */
    fun agregarPunto(token: String, datos: DatosPunto): Pair<PuntoCuenta, Pair<Long, String>?> {
        // datos.aJson() supplies the whole body.
        val r = post("/v1/cuenta/puntos", token, datos.aJson())
        // previo is filled only when the reply includes an "actual" block with id and nombre.
        val previo = r.optJSONObject("actual")?.let { it.getLong("id") to it.getString("nombre") }
        return PuntoCuenta.desdeJson(r.getJSONObject("punto")) to previo
    }

    /**
     * cuerpo is sent with PUT unchanged; the reply's "punto" block is required.
     */
    fun modificarPunto(token: String, id: Long, cuerpo: JSONObject): PuntoCuenta =
        PuntoCuenta.desdeJson(put("/v1/cuenta/puntos/$id", token, cuerpo).getJSONObject("punto"))

    /** Devuelve el punto actual tras eliminar. */
    fun eliminarPunto(token: String, id: Long): Pair<Long, String> {
        // The reply must include "actual", the point left as current after the deletion; otherwise
        // getJSONObject throws.
        val a = post("/v1/cuenta/puntos/$id/eliminar", token, JSONObject()).getJSONObject("actual")
        return a.getLong("id") to a.getString("nombre")
    }

    /**
     * Public catalog: no token is sent.
     */
    fun catalogoBancos(): CatalogoBancos =
        CatalogoBancos.desdeJson(get("/v1/bancos?con=rappi", null))

    /**
     * Falls back to an empty list with no extra data when BancosPunto.desdeJson returns null.
     */
    fun bancosPunto(token: String, id: Long): BancosPunto =
        BancosPunto.desdeJson(get("/v1/cuenta/puntos/$id/bancos", token)) ?: BancosPunto(emptyList(), null)

    fun pedirBanco(token: String, id: Long, cuerpo: JSONObject): SolicitudBanco =
        SolicitudBanco.desdeJson(post("/v1/cuenta/puntos/$id/bancos", token, cuerpo).getJSONObject("solicitud"))

    /**
     * accion is placed in the path unencoded, and the raw reply is returned for the caller to
     * read.
     */
    fun accionBanco(token: String, id: Long, accion: String): JSONObject =
        post("/v1/cuenta/puntos/$id/bancos/$accion", token, JSONObject())

    /** Devuelve los puntos actualizados. */
    fun anunciar(token: String, id: Long, anunciar: Boolean, ruta: String? = null): List<PuntoCuenta> {
        val body = JSONObject().put("puntoId", id).put("anunciar", anunciar)
        // ruta is sent only when given.
        if (ruta != null) body.put("ruta", ruta)
        val a = post("/v1/cuenta/anunciar", token, body).getJSONArray("puntos")
        return (0 until a.length()).map { PuntoCuenta.desdeJson(a.getJSONObject(it)) }
    }

    /**
     * The server resolves the coordinates into an address.
     */
    fun ubicacion(token: String, lat: Double, lon: Double): DireccionUbicacion =
        DireccionUbicacion.desdeJson(post("/v1/cuenta/ubicacion", token, JSONObject().put("lat", lat).put("lon", lon)))

    fun quitarBanco(token: String, id: Long, ruta: String): List<PuntoCuenta> {
        // ruta goes through enUrl so spaces and slashes cannot break the path.
        val a = post("/v1/cuenta/puntos/$id/bancos/${enUrl(ruta)}/quitar", token, JSONObject()).getJSONArray("puntos")
        return (0 until a.length()).map { PuntoCuenta.desdeJson(a.getJSONObject(it)) }
    }

    /** GET /v1/cuenta/puntos/:id/nombre-nequi: si el nombre está libre y
     *  sugerencias alternativas. */
    fun revisarNombreNequi(token: String, id: Long, nombre: String): RevisionNombre {
        // The name is encoded with enUrl, so spaces arrive as %20.
        val r = get("/v1/cuenta/puntos/$id/nombre-nequi?nombre=${enUrl(nombre)}", token)
        // A missing "sugerencias" array becomes an empty list; the reply's nombre falls back to
        // the name that was asked about.
        val sugerencias = r.optJSONArray("sugerencias") ?: JSONArray()
        return RevisionNombre(
            nombre = r.optString("nombre", nombre),
            libre = r.optBoolean("libre"),
            sugerencias = (0 until sugerencias.length()).map { sugerencias.getString(it) },
        )
    }

    /** Crea un caso de ayuda y devuelve el teléfono de contacto y el horario
     *  de atención. [paso] se recorta a 80 caracteres. */
    fun pedirAyuda(
        token: String, puntoId: Long?, motivo: String, banco: String?, paso: String?,
        nombreEnNequi: String? = null,
    ): CasoAyuda {
        // Example: a 120-character paso is cut to its first 80; a null paso is sent as JSON null.
        val pasoAcotado: Any = paso?.take(80) ?: JSONObject.NULL
        val r = post("/v1/cuenta/ayuda", token, JSONObject()
            .put("puntoId", puntoId ?: JSONObject.NULL).put("motivo", motivo)
            .put("banco", banco ?: JSONObject.NULL).put("paso", pasoAcotado)
            .put("nombreEnNequi", nombreEnNequi ?: JSONObject.NULL))
        // A missing horario block becomes an empty object, so dentro is false and texto and cuando
        // are null.
        val h = r.optJSONObject("horario") ?: JSONObject()
        return CasoAyuda(
            telefono = r.optString("telefono").ifBlank { null },
            dentro = h.optBoolean("dentro"),
            texto = h.optString("texto").ifBlank { null },
            cuando = h.optString("cuando").ifBlank { null },
        )
    }

    /** Registra el interés en otro banco, sin cuenta. */
    fun avisarOtroBanco(banco: String, cual: String?, nombre: String?, telefono: String) {
        // Sent without a token, and with autoriza always set to true.
        post("/v1/interesados", null, JSONObject().put("banco", banco)
            .put("cual", cual ?: JSONObject.NULL).put("nombre", nombre ?: JSONObject.NULL)
            .put("telefono", telefono).put("autoriza", true))
    }

    /**
     * The "negocios" array is required; each element is parsed with QrNegocio.desdeJson.
     */
    fun qrNegocios(token: String): List<QrNegocio> {
        val a = get("/v1/punto/qr", token).getJSONArray("negocios")
        return (0 until a.length()).map { QrNegocio.desdeJson(a.getJSONObject(it)) }
    }

    /**
     * banco and ruta are encoded as path segments; confirmar is passed to the server as a flag.
     */
    fun guardarQr(token: String, id: Long, banco: String, ruta: String, contenido: String, confirmar: Boolean) {
        put("/v1/cuenta/puntos/$id/qr/${enUrl(banco)}/${enUrl(ruta)}", token,
            JSONObject().put("contenido", contenido).put("confirmar", confirmar))
    }

    /**
     * Uses DELETE through ejecutar, so failures raise ErrorApi like the other calls.
     */
    fun quitarQr(token: String, id: Long, banco: String, ruta: String) {
        ejecutar(Request.Builder().url("$servidor/v1/cuenta/puntos/$id/qr/${enUrl(banco)}/${enUrl(ruta)}").delete(), token)
    }

    /** Lo que pasaría con el plan si se cambia a [plan]. */
    fun efectoPlan(token: String, plan: String): EfectoPlan =
        EfectoPlan.desdeJson(get("/v1/cuenta/plan/cambio?plan=${enUrl(plan)}", token))

    /** Cambia el plan. */
    fun cambiarPlan(token: String, plan: String): MiPlan =
        MiPlan.desdeJson(post("/v1/cuenta/plan/cambiar", token, JSONObject().put("plan", plan)))

    /** Avisa que el pago del plan ya se hizo. */
    fun yaPague(token: String): MiPlan =
        MiPlan.desdeJson(post("/v1/cuenta/ya-pague", token, JSONObject()))

    /** Codifica un segmento de ruta (espacios como %20, no +). */
    private fun enUrl(t: String) = java.net.URLEncoder.encode(t, "UTF-8").replace("+", "%20")

    /** Remitentes configurados para el receptor de SMS. */
    fun remitentes(token: String): Set<String> {
        // Converting to a Set drops duplicate senders.
        val a = get("/v1/receptor/config", token).getJSONArray("remitentes")
        return (0 until a.length()).map { a.getString(it) }.toSet()
    }

    /** Sube SMS y devuelve el estado de cada uno por su id local. */
    fun subirSms(token: String, mensajes: JSONArray): Map<String, String> {
        // mensajes is sent unchanged inside the "mensajes" key.
        val o = post("/v1/receptor/sms", token, JSONObject().put("mensajes", mensajes))
        val a = o.getJSONArray("resultados")
        // Maps each idLocal to its estado; a repeated idLocal keeps the last result.
        return (0 until a.length()).associate { a.getJSONObject(it).let { r -> r.getString("idLocal") to r.getString("estado") } }
    }

    /** Respuesta HTTP no exitosa: el código, el error que mandó el servidor
     *  (si hay) y el cuerpo JSON. */
    class ErrorApi(val codigo: Int, val error: String?, val cuerpo: JSONObject = JSONObject()) :
        IOException("HTTP $codigo $error")

    /**
     * A second session for a business that comes with the activation, with its own token and
     * point.
     */
    data class Negocio(val token: String, val rol: String, val puntoId: Long, val puntoNombre: String)

    /** Lo que entregan el inicio de sesión y la activación. */
    data class Activacion(
        val token: String, val tipo: String, val rol: String?, val nombre: String,
        val puntoId: Long?, val puntoNombre: String?, val negocio: Negocio?,
        val venceEn: String? = null,
        val credencialDiagnostico: String? = null,
        val cuenta: CuentaResumen? = null,
        val sinPuntos: Boolean = false,
    )

    /**
     * Created once per process and shared by every ApiObberix, so all calls share the same client
     * setup.
     */
    companion object {
        /**
         * Connect 10 s, read 15 s, write 30 s; used by ejecutar and bytes.
         */
        val cliente: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS).build()
        /** Para descargas largas: readTimeout amplio. */
        private val clienteLargo: OkHttpClient = cliente.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS).build()

        /** Parsea la respuesta de /v1/punto/yo. */
        fun yoDesdeJson(r: JSONObject): Yo {
            // When "punto" is absent, every point field falls back (null id and name, no photo,
            // version 0) and sinPuntos defaults to true.
            val p = r.optJSONObject("punto")
            val dispositivo = r.getJSONObject("dispositivo")
            val nequi = p?.optJSONObject("nequi")
            val datos = p?.optJSONObject("datos")
            // A missing numbers array gives an empty list.
            val numeros = r.optJSONArray("numerosNotificacion") ?: JSONArray()
            // In datos, keys whose value is JSON null are left out instead of being stored as
            // text.
            return Yo(
                puntoId = p?.getLong("id"), puntoNombre = p?.getString("nombre"),
                tieneFoto = p?.optBoolean("tieneFoto") ?: false,
                rol = dispositivo.optString("rol", "dueno"),
                nombreDispositivo = dispositivo.optString("nombre"),
                venceEn = if (dispositivo.isNull("venceEn")) null else dispositivo.optString("venceEn").ifBlank { null },
                nequi = nequi?.let { EstadoNequi.desdeJson(it) },
                datos = datos?.keys()?.asSequence()
                    ?.filter { !datos.isNull(it) }
                    ?.associateWith { datos.getString(it) } ?: emptyMap(),
                numerosNotificacion = (0 until numeros.length()).map { numeros.getString(it) },
                negocios = r.optJSONArray("negocios")?.let { arr ->
                    (0 until arr.length()).map { arr.getJSONObject(it).let { o ->
                        o.getLong("id") to o.optString("nombre")
                    } }
                } ?: emptyList(),
                entroEn = if (dispositivo.isNull("entroEn")) null else dispositivo.optString("entroEn").ifBlank { null },
                fotoVersion = p?.optInt("fotoVersion") ?: 0,
                cuenta = CuentaResumen.desdeJson(r.optJSONObject("cuenta")),
                sinPuntos = r.optBoolean("sinPuntos", p == null),
                fotosNegocios = r.optJSONArray("negocios")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.getJSONObject(it).let { o ->
                        // Solo los negocios que informan tieneFoto.
                        o.takeIf { it.has("tieneFoto") }
                            ?.let { it.getLong("id") to (it.optBoolean("tieneFoto") to it.optInt("fotoVersion")) }
                    } }.toMap()
                } ?: emptyMap(),
            )
        }

        /** Parsea GET /v1/cuenta/celulares. */
        fun celularesDesdeJson(r: JSONObject): Celulares {
            // A missing "celulares" array yields an empty list.
            val c = r.optJSONArray("celulares") ?: JSONArray()
            // A blank or missing nombre shows as "Sin nombre"; the optional text fields turn blank
            // into null.
            return Celulares(
                // optInt convertiría un null en 0; se conserva el null.
                cupo = if (r.isNull("cupo")) null else r.optInt("cupo"),
                usados = r.optInt("usados"),
                lista = (0 until c.length()).map { c.getJSONObject(it) }.map { o ->
                    Celular(
                        o.getLong("id"), o.optString("rol"),
                        (o.optString("nombre").ifBlank { null } ?: "Sin nombre"),
                        modelo = if (o.isNull("modelo")) null else o.optString("modelo").ifBlank { null },
                        web = o.optBoolean("web"),
                        vendedorId = if (o.isNull("vendedorId")) null else o.optLong("vendedorId"),
                        esteCelular = o.optBoolean("esteCelular"),
                        libre = o.optBoolean("libre"),
                        desde = if (o.isNull("desde")) null else o.optString("desde").ifBlank { null },
                        ultimoReporte = if (o.isNull("ultimoReporte")) null
                            else o.optString("ultimoReporte").ifBlank { null },
                    )
                },
            )
        }
    }

    /**
     * All three helpers build a request and pass it to ejecutar, which adds the token and parses
     * the reply.
     */
    private fun get(ruta: String, token: String?): JSONObject =
        ejecutar(Request.Builder().url("$servidor$ruta").get(), token)

    /**
     * The JSON body is serialized to text and sent with the utf-8 JSON content type.
     */
    private fun post(ruta: String, token: String?, cuerpo: JSONObject): JSONObject =
        ejecutar(Request.Builder().url("$servidor$ruta").post(cuerpo.toString().toRequestBody(json)), token)

    private fun put(ruta: String, token: String?, cuerpo: JSONObject): JSONObject =
        ejecutar(Request.Builder().url("$servidor$ruta").put(cuerpo.toString().toRequestBody(json)), token)

    /**
     * Shared by get, post, put and the DELETE calls; returns the parsed body on success.
     */
    private fun ejecutar(builder: Request.Builder, token: String?): JSONObject {
        // A null token sends the request with no Authorization header, as used by the public
        // endpoints.
        token?.let { builder.header("Authorization", "Bearer $it") }
        // use closes the response once its body has been read.
        cliente.newCall(builder.build()).execute().use { r ->
            val cuerpo = try { JSONObject(r.body?.string() ?: "") } catch (_: Exception) { JSONObject() }
            // Non-2xx statuses throw ErrorApi with the server's "error" text, or null when that is
            // empty, plus the full body.
            if (!r.isSuccessful) throw ErrorApi(r.code, cuerpo.optString("error").takeIf { it.isNotEmpty() }, cuerpo)
            // An empty or non-JSON body on success comes back as an empty object, so callers that
            // use getX on it throw JSONException.
            return cuerpo
        }
    }
}
