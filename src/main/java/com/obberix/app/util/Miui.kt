package com.obberix.app.util

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.os.Build
import android.os.Process

/** Ayudas para el "inicio automático" en equipos Xiaomi (MIUI). */
object Miui {

    /** Op interna de MIUI para el inicio automático. */
    private const val OP_INICIO_AUTOMATICO = 10008

    val esXiaomi: Boolean
        get() = Build.MANUFACTURER.equals("Xiaomi", true) ||
            listOf("xiaomi", "redmi", "poco").any { Build.BRAND.equals(it, true) }

    /**
     * true/false si se pudo consultar; null si no aplica (no es Xiaomi o el SO lo bloqueó).
     * Consulta AppOpsManager por reflexión.
     */
    fun inicioAutomatico(context: Context): Boolean? {
        // Only queried on Xiaomi, Redmi or Poco builds, where this op number is used.
        if (!esXiaomi) return null
        return try {
            val appOps = context.getSystemService(AppOpsManager::class.java)
            val check = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
            )
            // Invoked by reflection because checkOpNoThrow taking an int op isn't public API; any
            // failure to find or call it falls to the catch.
            check.invoke(appOps, OP_INICIO_AUTOMATICO, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) {
            // Null means "unknown", distinct from false (queried and not allowed).
            null // el SO lo restringió: no se pudo consultar
        }
    }

    /**
     * Abre la pantalla de MIUI donde se permite el inicio automático; si el equipo no la tiene,
     * la información de la app en Ajustes.
     */
    fun abrirInicioAutomatico(context: Context) {
        val miui = Intent().setComponent(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        )
        val ajustes = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        runCatching { context.startActivity(miui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { runCatching { context.startActivity(ajustes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
    }
}
