package com.obberix.app.actualizacion

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import com.obberix.app.BuildConfig
import com.obberix.app.config.Configuracion
import com.obberix.app.model.VersionApp
import com.obberix.app.network.ApiObberix
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Busca, descarga, verifica e instala actualizaciones de la app.
 *
 * Lo que se instala tiene que pasar la firma del manifiesto, la huella del
 * APK que declara el manifiesto y la comprobación del paquete y su
 * certificado. Si algo no cuadra, no se instala nada y se avisa.
 */
object Actualizador {

    /** Variante de esta app. */
    val variante = BuildConfig.VARIANTE

    /** Solo la variante del punto se actualiza desde la app. */
    val seActualizaSola: Boolean
        get() = variante == "punto"

    /** Llaves públicas con las que se verifica la firma del manifiesto,
     *  separadas por coma. */
    private val llaves: List<String> =
        // Empty entries are dropped, so a trailing comma adds no empty key to the list.
        BuildConfig.LLAVES_ACTUALIZACIONES.split(",").filter { it.isNotBlank() }

    private val _estado = MutableStateFlow<String?>(null)
    val estado: StateFlow<String?> = _estado.asStateFlow()

    /** Busca si hay versión nueva de esta variante. Null si no hay, si esta
     *  variante no se actualiza sola o si el manifiesto no pasó la
     *  verificación. Llama al API; se invoca desde una corrutina. */
    fun buscar(context: Context, config: Configuracion): VersionApp? {
        // Other variants never call the API.
        if (!seActualizaSola) return null
        // Without a point token the diagnostic credential is sent, in the same order as the
        // download.
        val v = ApiObberix(config.servidor).actualizacion(config.tokenPunto ?: config.credencialDiagnostico) ?: return null
        return when (val r = verificarManifiesto(context, v)) {
            is Verificador.Resultado.Valido -> v
            is Verificador.Resultado.Invalido -> {
                // Un aviso que no pasó la verificación no se muestra. Se deja registro.
                Log.w("Actualizador", "Versión rechazada: ${r.motivo}")
                null
            }
        }
    }

    /** Verifica la firma del manifiesto y lo compara con el paquete, la
     *  variante, la versión y el nivel de Android de este celular. */
    private fun verificarManifiesto(context: Context, v: VersionApp): Verificador.Resultado =
        Verificador.manifiesto(
            v.manifiestoDatos, v.manifiestoFirma, llaves,
            context.packageName, variante, BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT
        )

    /** Cualquier fallo de este flujo sale como [Rechazo] con un mensaje para
     *  el operario.
     *  Descarga el APK, verifica su huella SHA-256 contra el manifiesto y
     *  después el paquete y su certificado. Solo devuelve el archivo si pasó
     *  todo. Cancelable: si `seguir` pasa a falso se corta la descarga. */
    fun descargar(
        context: Context,
        config: Configuracion,
        v: VersionApp,
        seguir: () -> Boolean,
        alProgresar: (Float?) -> Unit
    ): File {
        // The manifest is verified again here, not taken from the earlier search, so a stale or
        // altered VersionApp cannot reach the download.
        val datos = when (val r = verificarManifiesto(context, v)) {
            is Verificador.Resultado.Valido -> r.datos
            is Verificador.Resultado.Invalido ->
                throw Rechazo("La actualización no es válida (${r.motivo}). No se instaló nada.")
        }

        val dir = File(context.filesDir, "actualizacion").apply { mkdirs() }
        // Se borran los archivos de otras versiones.
        dir.listFiles()?.filter { !it.name.startsWith("obberix-${datos.versionCode}.") }?.forEach { it.delete() }
        // Se exige espacio libre antes de bajar nada.
        val libre = StatFs(dir.path).availableBytes
        // Free space must be at least three times the declared size; with a 40,000,000 byte APK
        // that is 120,000,000 bytes, reported as 120 MB.
        if (libre < datos.tamano * 3) throw Rechazo(
            "No hay espacio suficiente en el celular. Libere al menos ${(datos.tamano * 3) / 1_000_000} MB y vuelva a intentar."
        )
        val destino = File(dir, "obberix-${datos.versionCode}.apk")

        // Si ya hay un archivo completo y válido, no se vuelve a descargar.
        if (!destino.exists() || Verificador.archivo(destino, datos) !is Verificador.Resultado.Valido) {
            destino.delete()
            try {
                ApiObberix(config.servidor).descargar(
                    v.url, config.tokenPunto ?: config.credencialDiagnostico,
                    destino, seguir, alProgresar
                )
            } catch (e: ApiObberix.Cancelada) {
                // The partial file is kept on cancel, which is why the message says the download
                // does not start over.
                throw Rechazo("Descarga cancelada. Puede continuarla después: no empieza de cero.")
            } catch (e: ApiObberix.ErrorApi) {
                throw Rechazo(
                    if (e.codigo == 404) "Esa versión ya no está disponible. Vuelva a abrir la app."
                    else "El servidor no entregó la actualización (${e.codigo}). Intente más tarde."
                )
            } catch (e: IOException) {
                throw Rechazo("La descarga se interrumpió. Revise el internet y vuelva a tocar Actualizar: continúa donde quedó.")
            }
        }
        // La huella del archivo debe ser la del manifiesto; si no cuadra, se borra.
        Verificador.archivo(destino, datos).let { r ->
            if (r is Verificador.Resultado.Invalido) {
                destino.delete()
                throw Rechazo("La descarga llegó dañada (${r.motivo}). Vuelva a intentar.")
            }
        }
        // Paquete, versionCode y certificado del APK según PackageManager,
        // comparados con el manifiesto y con los certificados de la app instalada.
        val paquete = infoArchivo(context, destino)
        // A null PackageInfo gives a null package and version with an empty certificate list,
        // which the package check has to reject.
        val revision = Verificador.paquete(
            datos, paquete?.packageName,
            paquete?.let(::versionDe), paquete?.let(::certificados) ?: emptyList(),
            certificadosInstalada(context)
        )
        if (revision is Verificador.Resultado.Invalido) {
            destino.delete()
            throw Rechazo("La actualización no es válida (${revision.motivo}). No se instaló nada.")
        }
        return destino
    }

    /** La información que da PackageManager de un APK en disco, con sus firmas. */
    private fun infoArchivo(context: Context, apk: File): PackageInfo? {
        // API 28 added signing certificates with rotation history; older levels only expose
        // GET_SIGNATURES.
        val banderas = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        return context.packageManager.getPackageArchiveInfo(apk.path, banderas)
    }

    /** versionCode real en cualquier nivel de Android. */
    private fun versionDe(i: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) i.longVersionCode else i.versionCode.toLong()

    /** SHA-256 en hex de cada certificado de firma de un paquete. */
    private fun certificados(i: PackageInfo): List<String> {
        val firmas: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
            val si = i.signingInfo ?: return emptyList()
            // With several signers there is no rotation history, so the current signers are used;
            // with one signer the whole history is compared.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else @Suppress("DEPRECATION") i.signatures
        // Each certificate is hashed separately, so the list keeps PackageManager's order and may
        // hold several lowercase hex entries.
        return firmas?.map { s ->
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }
        } ?: emptyList()
    }

    /** Certificados con los que está instalada esta app, según PackageManager. */
    private fun certificadosInstalada(context: Context): List<String> {
        val banderas = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        return certificados(context.packageManager.getPackageInfo(context.packageName, banderas))
    }

    /** Fallo del flujo de actualización, con un mensaje para el operario. */
    class Rechazo(val mensaje: String) : Exception(mensaje)

    /** Este celular deja a la app pedir permiso para instalar otras apps. */
    fun puedeInstalar(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** Abre Ajustes en el permiso de instalar apps de esta app. */
    fun abrirPermisoInstalar(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Instala el APK verificado mediante una sesión de PackageInstaller. El
     *  resultado vuelve por [ResultadoInstalacion]. */
    @Throws(IOException::class)
    fun instalar(context: Context, apk: File) {
        // La configuración se guarda en disco antes de que la instalación cierre el proceso.
        Configuracion(context).asegurarEnDisco()
        _estado.value = "Instalando…"
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
        }
        val session = installer.createSession(params)
        installer.openSession(session).use { s ->
            s.openWrite("obberix.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync makes sure the bytes are written before commit hands the session to the
                // installer.
                s.fsync(out)
            }
            // Desde Android 12 hay que declarar la mutabilidad; el instalador
            // rellena el intent con el resultado.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // FLAG_MUTABLE is needed because the installer adds EXTRA_STATUS and EXTRA_INTENT
                // to the broadcast intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(
                context, session,
                Intent(context, ResultadoInstalacion::class.java).setPackage(context.packageName),
                flags
            )
            s.commit(pi.intentSender)
        }
    }

    /** El resultado de la instalación vuelve aquí. */
    class ResultadoInstalacion : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status counts as STATUS_FAILURE, so an incomplete broadcast ends with the
            // generic failure message.
            when (val st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // Hay que confirmar en una ventana del sistema: se abre
                    // la actividad que trae el intent.
                    val confirmar = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    // Without a confirmation intent the status is left as it was and nothing is
                    // opened.
                    if (confirmar == null) return
                    _estado.value = "Confirme la instalación en la ventana de Android."
                    // NEW_TASK is required because the activity is started from a receiver
                    // context.
                    context.startActivity(confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    _estado.value = "Actualización instalada."
                }
                else -> _estado.value = mensajeFallo(st)
            }
        }
    }

    fun mensajeFallo(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED ->
            "Android o Play Protect bloqueó la instalación. No desactive Play Protect: escríbanos por WhatsApp y le ayudamos."
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
            "Esta versión no es compatible con su celular. Escríbanos por WhatsApp."
        PackageInstaller.STATUS_FAILURE_INVALID ->
            "El archivo de instalación no es válido. Vuelva a intentar."
        PackageInstaller.STATUS_FAILURE_ABORTED ->
            "Instalación cancelada. Puede volver a tocar Actualizar cuando quiera."
        PackageInstaller.STATUS_FAILURE_STORAGE ->
            "No hay espacio suficiente para instalar. Libere espacio y vuelva a intentar."
        PackageInstaller.STATUS_FAILURE_CONFLICT ->
            "Android no pudo reemplazar la versión instalada. Escríbanos por WhatsApp."
        else -> "No se pudo instalar la actualización. Vuelva a intentar o escríbanos por WhatsApp."
    }

    /**
     * Clears the message so the screen stops showing an earlier result.
     */
    fun limpiarEstado() { _estado.value = null }
}
