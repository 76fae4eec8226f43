/*
 * Start of the app on this machine (the README's start command): the stand-in server of stubs/
 * runs here, the app's settings Configuracion.servidor and servidorVoces point at it, and
 * MainActivity runs under Robolectric (the Android host). A fresh start shows the entrance and
 * then the login screen. With `--dueno DOCUMENTO CLAVE [NEGOCIO]` the stand-in gets that account, a
 * business and an activation code; the code is typed into the app, and once Inicio is up a payment
 * is posted to the stand-in.
 * The texts on the screen are printed and the screen is saved as a PNG.
 */
package com.obberix.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.obberix.app.config.Configuracion
import com.obberix.app.service.PagoService
import com.obberix.stubs.servidor.ServidorObberix
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.system.exitProcess
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** Arranca el servidor de prueba y la app contra él; escribe lo que se ve y deja la captura. */
fun main(args: Array<String>) {
    val servidor = ServidorObberix().iniciar()
    println("Servidor de prueba: ${servidor.url}")
    servidor.registro = { println("  servidor: $it") }
    // Robolectric runs CorridaApp in its own class loader, so the server's address, the activation
    // code and the business id reach it only through system properties.
    System.setProperty("obberix.servidor", servidor.url)
    // The arguments may come as one string (Maven's -Darranque="...").
    val a = args.flatMap { it.split(' ') }.filter { it.isNotBlank() }
    // With `--dueno`, the next two words are DOCUMENTO and CLAVE, and every word after them is the
    // business name. For example, `--dueno 123 clave Tienda La Esquina` gives "Tienda La Esquina".
    val i = a.indexOf("--dueno")
    if (i >= 0) {
        val (documento, clave) = a[i + 1] to a[i + 2]
        val negocio = a.drop(i + 3).joinToString(" ").ifBlank { "Mi negocio" }
        servidor.crearCuenta(documento, clave)
        val punto = servidor.crearNegocio(documento, negocio)
        // The code is issued for this account and the business just created, which is the business
        // the app opens once the code is typed in.
        val codigo = servidor.crearCodigo(documento, punto.id)
        println("Cuenta $documento con el negocio \"$negocio\"; código de activación: $codigo")
        System.setProperty("obberix.codigo", codigo)
        System.setProperty("obberix.punto", punto.id.toString())
    }
    // JUnitCore prints nothing on its own, so the traces of failures are printed here. The exit
    // status is 1 when any failure occurred.
    val resultado = JUnitCore().run(CorridaApp::class.java)
    resultado.failures.forEach { println(it.trace) }
    // The server is stopped first, because exitProcess never returns.
    servidor.detener()
    exitProcess(if (resultado.wasSuccessful()) 0 else 1)
}

/** La corrida de la app bajo Robolectric (no es una prueba: la llama [main]). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class CorridaApp {
    /**
     * This is an empty rule because ActivityScenario launches the activity; the rule only reads
     * and drives its Compose tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun correr() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val servidor = System.getProperty("obberix.servidor")
        Configuracion(app).servidor = servidor
        Configuracion(app).servidorVoces = "$servidor/voces/obberix"
        // What the manifest's androidx.startup provider does on a phone.
        WorkManager.initialize(app, androidx.work.Configuration.Builder().build())
        val codigo = System.getProperty("obberix.codigo")
        ActivityScenario.launch(MainActivity::class.java).use { escenario ->
            // The entrance plays to its end: the login screen of a fresh start.
            esperar("Bienvenido a ObbeRix")
            // Without `--dueno` there is no code, and the run ends on the login screen with its
            // capture.
            if (codigo == null) {
                mostrar(escenario, "target/arranque.png")
                return
            }
            compose.onNodeWithText("ENTRAR CON UNA LLAVE").performClick()
            compose.onNodeWithText("Llave").performTextInput(codigo)
            compose.onNodeWithText("ENTRAR").performClick()
            esperar("Pagos de hoy")
            // Robolectric runs no service by itself: the host starts the one MainActivity asked for,
            // with a phone voice that speaks Spanish.
            ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es-CO"))
            // Each media file lasts 300 ms and is ready without delay, so the payment's sound
            // finishes well inside the one-second idle below.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
            // Flags 0 and start id 1 stand for a first plain start of the service MainActivity
            // asked for.
            val servicio = Robolectric.buildService(PagoService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            esperar("Conectado: los pagos se anuncian")
            // Robolectric's TextToSpeech never calls its init listener by itself, so it is called
            // here with SUCCESS.
            val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
            shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

            // obberix.punto is set only together with obberix.codigo, and this branch runs only
            // when the code exists.
            val pago = JSONObject().put("puntoId", System.getProperty("obberix.punto").toLong()).put("monto", 25_000)
                .put("banco", "nequi").put("pagador", "MARIA LOPEZ")
            OkHttpClient().newCall(Request.Builder().url("$servidor/prueba/pagos")
                .post(pago.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
            println("Pago de prueba enviado al servidor: $pago")
            esperar("¡Pago recibido!")
            // The voice comes in after the payment's sound.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("Dicho en voz alta: ${shadowOf(tts).spokenTextList}")
            mostrar(escenario, "target/arranque.png")
            servicio.destroy()
        }
    }

    /** Deja correr la app (hasta 20 s) hasta que [texto] esté en la pantalla. */
    private fun esperar(texto: String) {
        // Each pass runs pending main-looper tasks, sleeps 20 ms so network threads can advance,
        // and lets Compose settle. After 20 s the check throws with the missing text.
        val fin = System.currentTimeMillis() + 20_000
        while (compose.onAllNodesWithText(texto).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < fin) { "«$texto» no apareció" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    /** Escribe los textos de la pantalla y la guarda en [archivo]. */
    private fun mostrar(escenario: ActivityScenario<MainActivity>, archivo: String) {
        println("En la pantalla:")
        // There can be several roots, for example a dialog above the activity.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { imprimir(it, "  ") }
        escenario.onActivity { actividad ->
            val vista = actividad.window.decorView
            // With w360dp-h800dp-xhdpi (scale 2), the screen is 720×1600 px.
            val captura = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(captura))
            val png = File(archivo).absoluteFile
            // target/ may not exist yet.
            png.parentFile.mkdirs()
            // PNG is lossless, so the quality of 100 has no effect.
            png.outputStream().use { captura.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: $png (${captura.width}×${captura.height})")
        }
    }

    /**
     * Every node's texts and content descriptions are printed at the same indent, giving a flat
     * list in tree order.
     */
    private fun imprimir(nodo: SemanticsNode, sangria: String) {
        val textos = nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            nodo.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        textos.forEach { println("$sangria$it") }
        nodo.children.forEach { imprimir(it, sangria) }
    }
}
