package com.obberix.app.speech

import android.content.Context
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.CatalogoVoces
import com.obberix.app.network.ApiObberix
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Depósito de las voces en el filesDir de la app. Cada ruta se deriva del
 * contexto y del id de la voz.
 */
object AlmacenVoces {

    fun carpeta(ctx: Context, id: String) =
        File(ctx.filesDir, "voces/obberix/$id")

    fun modelo(ctx: Context, id: String) = File(carpeta(ctx, id), "modelo.onnx")

    fun config(ctx: Context, id: String) = File(carpeta(ctx, id), "modelo.onnx.json")

    fun probar(ctx: Context, id: String) = File(carpeta(ctx, id), "probar.mp3")

    /** Marca de instalación completa; guarda la versión instalada. */
    private fun marca(ctx: Context, id: String) = File(carpeta(ctx, id), "lista")

    /** Lista solo si existen la marca y los dos archivos del modelo. */
    fun lista(ctx: Context, id: String): Boolean =
        marca(ctx, id).isFile && modelo(ctx, id).isFile && config(ctx, id).isFile

    /** Ids de voz con instalación lista. */
    fun listas(ctx: Context): Set<String> =
        catalogo(ctx).voces.map { it.id }.filter { lista(ctx, it) }.toSet()

    /**
     * lista() needs this marker as well as both model files, so write it only after the model
     * files are in place.
     */
    internal fun marcarLista(ctx: Context, id: String, version: String) =
        marca(ctx, id).writeText(version)

    private fun guardado(ctx: Context) = File(ctx.filesDir, "voces/voces.json")

    /** El mejor catálogo disponible: el guardado, o el empaquetado. */
    fun catalogo(ctx: Context): CatalogoVoces {
        // A saved file that is missing, unreadable or does not parse falls back to the bundled
        // asset.
        runCatching { CatalogoVoces.leer(guardado(ctx).readText()) }.getOrNull()
            ?.let { return it }
        return CatalogoVoces.leer(
            ctx.assets.open("voces/voces.json").use { it.readBytes().decodeToString() },
        )
    }

    /**
     * Descarga el catálogo y, si se lee sin errores, lo guarda mediante un
     * archivo temporal y lo devuelve; si no, devuelve [catalogo].
     */
    fun catalogoAlDia(ctx: Context): CatalogoVoces {
        // A network error, a non-success code or a missing body all give null here.
        val texto = runCatching {
            ApiObberix.cliente.newCall(
                Request.Builder()
                    .url("${Configuracion(ctx).servidorVoces}/voces.json")
                    .build(),
            ).execute().use { respuesta ->
                if (!respuesta.isSuccessful) throw IOException("voces.json ${respuesta.code}")
                respuesta.body?.string() ?: throw IOException("sin cuerpo")
            }
        }.getOrNull()
        // Text that does not parse is never saved. The best local catalogue is returned instead.
        val fresco = texto
            ?.let { runCatching { CatalogoVoces.leer(it) }.getOrNull() }
            ?: return catalogo(ctx)
        guardado(ctx).parentFile?.mkdirs()
        // The text is written to a temporary file and then renamed, so a partial write does not
        // replace the saved catalogue.
        val tmp = File("${guardado(ctx).path}.tmp")
        tmp.writeText(texto!!)
        tmp.renameTo(guardado(ctx))
        return fresco
    }
}
