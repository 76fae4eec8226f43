package com.obberix.app.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obberix.app.MainActivity
import com.obberix.app.config.Configuracion
import com.obberix.app.network.ApiObberix
import com.obberix.app.ui.theme.ObbeRixTheme
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.stubs.servidor.ServidorObberix
import org.junit.After
import org.junit.Rule
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Base de las pruebas de pantallas: el servidor de prueba en este equipo, la app apuntada a él y
 * la pantalla puesta en MainActivity con su MainViewModel real.
 */
@Config(qualifiers = "w400dp-h800dp")
abstract class PruebaPantalla {
    /**
     * The rule creates no activity. abrir launches MainActivity itself and sets the screen only
     * after sign-in and preparar.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and stops it in
     * detener.
     */
    val servidor = ServidorObberix().iniciar()
    lateinit var vm: MainViewModel
    /** La aplicación de esta prueba. */
    val app: Application get() = vm.getApplication()
    /**
     * This stays null until abrir runs, so detener only closes an activity that was opened.
     */
    private var escenario: ActivityScenario<MainActivity>? = null

    /** Las acciones de la actividad, que aquí no abren nada. */
    val acciones = Acciones({}, {}, {}, {}, {}, {})

    @After
    fun detener() {
        // The activity is closed while the server is still up.
        escenario?.close()
        servidor.detener()
    }

    /**
     * Abre la app contra el servidor de prueba; con [documento], entra como ese dueño (con un
     * negocio con Nequi). [preparar] corre después de entrar y antes de mostrar [contenido].
     */
    fun abrir(documento: String? = null, preparar: () -> Unit = {}, contenido: @Composable (MainViewModel) -> Unit) {
        val aplicacion = ApplicationProvider.getApplicationContext<Application>()
        // With SynchronousExecutor, enqueued work runs on the calling thread, so it finishes
        // inside the call that starts it.
        WorkManagerTestInitHelper.initializeTestWorkManager(aplicacion, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // La app apunta al servidor de prueba desde que arranca.
        Configuracion(aplicacion).servidor = servidor.url
        // Un view model propio: la fábrica por defecto guarda la Application de la primera prueba.
        vm = MainViewModel(aplicacion)
        // The activity starts before sign-in. Its content is replaced at the end of abrir.
        escenario = ActivityScenario.launch(MainActivity::class.java)
        if (documento != null) {
            // This password has to match the one used to sign in below.
            servidor.crearCuenta(documento, "Clave-9876")
            servidor.crearNegocio(documento, "Tienda Ana")
            // The sign-in callback runs on the main thread, which only moves while esperar idles
            // the looper.
            var listo = false
            vm.iniciarSesion(documento, "Clave-9876") { listo = it }
            // The loads that entering starts (the QR list last in its chain) land before the screen
            // acts, so none overwrites its answer.
            esperar { listo && vm.puntosCargados && vm.qrNegocios != null && ApiObberix.cliente.dispatcher.runningCallsCount() == 0 }
        }
        // preparar runs after the entry loads, so the server data it adds is not loaded yet. Tests
        // that need it load it again themselves.
        preparar()
        // The screen under test is bound to vm, not to the activity's own view model.
        escenario!!.onActivity { it.setContent { ObbeRixTheme { contenido(vm) } } }
        compose.waitForIdle()
    }

    /** Responde con [uri] lo que la pantalla le pidió a otra app (escoger una imagen). */
    fun responderCon(uri: Uri) = escenario!!.onActivity { a ->
        val pedido = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Espera (hasta 10 s) a que la condición se cumpla, dejando correr el hilo principal: ahí
     * llegan las respuestas del servidor.
     */
    fun esperar(condicion: () -> Boolean) {
        // The deadline is wall-clock time, not the looper's time.
        val fin = System.currentTimeMillis() + 10_000
        while (!condicion()) {
            check(System.currentTimeMillis() < fin) { "La condición no se cumplió en 10 s" }
            // This runs the callbacks the server answers posted to the main thread. The sleep lets
            // the network threads move on.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // This lets Compose draw the new state before the caller asserts on it.
        compose.waitForIdle()
    }
}
