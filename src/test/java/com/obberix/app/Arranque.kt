/*
 * Start of the app on this machine (the README's start command): the stand-in server of stubs/
 * runs here, the app's setting Configuracion.servidor points at it, and MainActivity runs under
 * Robolectric (the Android host). After a while of the app's own time, the texts on the screen
 * are printed and the screen is saved as a PNG.
 */
package com.obberix.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obberix.app.config.Configuracion
import com.obberix.stubs.servidor.ServidorObberix
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Arranca el servidor de prueba y la app contra él; escribe lo que se ve y deja la captura. */
fun main() {
    val servidor = ServidorObberix().iniciar()
    println("Servidor de prueba: ${servidor.url}")
    servidor.registro = { println("  servidor: $it") }
    System.setProperty("obberix.servidor", servidor.url)
    val resultado = JUnitCore().run(CorridaApp::class.java)
    resultado.failures.forEach { println(it.trace) }
    servidor.detener()
    exitProcess(if (resultado.wasSuccessful()) 0 else 1)
}

/** La corrida de la app bajo Robolectric (no es una prueba: la llama [main]). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CorridaApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun correr() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Configuracion(app).servidor = System.getProperty("obberix.servidor")
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).onActivity { actividad ->
            // Se deja correr la entrada 1,6 s del reloj de la app: el símbolo y el logo a la vista.
            compose.mainClock.advanceTimeBy(1600)
            println("En la pantalla:")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { imprimir(it, "  ") }
            val vista = actividad.window.decorView
            val captura = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(captura))
            val png = File("target/arranque.png").absoluteFile
            png.parentFile.mkdirs()
            png.outputStream().use { captura.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: $png (${captura.width}×${captura.height})")
        }
    }

    private fun imprimir(nodo: SemanticsNode, sangria: String) {
        val textos = nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            nodo.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        textos.forEach { println("$sangria$it") }
        nodo.children.forEach { imprimir(it, sangria) }
    }
}
