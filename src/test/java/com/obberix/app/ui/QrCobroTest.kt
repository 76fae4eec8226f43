package com.obberix.app.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.Pago
import com.obberix.app.util.ImagenQr
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Tests the business QR windows: reading a QR from an image the owner picks and saving it on the
 * server, and showing the stored QR full screen with payment notices over it. Native graphics mode
 * gives bitmaps real pixels, so images can be drawn, saved as PNG and read back. Each test logs in
 * an owner, loads the QR list with cargarQr and opens one business with abrirQr before driving
 * VentanasQr.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrCobroTest : PruebaPantalla() {

    private fun tlv(id: String, v: String) = id + "%02d".format(v.length) + v

    /** El texto de un QR Bre-B de Nequi con la llave [llave]. */
    private fun qrBreB(llave: String): String {
        // Field 26 nests two fields, the second holding the key; the text ends with "6304"
        // followed by the CRC of everything before it.
        val base = tlv("00", "01") + tlv("26", tlv("00", "CO.COM.NEQ.LLA") + tlv("01", llave)) + tlv("59", "Tienda Ana") + "6304"
        return base + QrBreB.crc(base.toByteArray(Charsets.UTF_8))
    }

    /** Guarda la imagen como un pantallazo en el celular. */
    private fun pantallazo(nombre: String, imagen: Bitmap): Uri {
        // Written to the app cache as a PNG at quality 100 and returned as a file Uri for
        // responderCon; use closes the stream.
        val archivo = File(app.cacheDir, nombre)
        archivo.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(archivo)
    }

    @Test
    fun subeElQrDeUnaImagenYRechazaLaQueNoTieneQr() {
        abrir("10203040") { VentanasQr(it) }
        // The business is found through the owner's account id on the server.
        val punto = servidor.cuenta("10203040").let { c -> servidor.puntos.first { it.cuentaId == c.id } }
        vm.cargarQr()
        esperar { vm.qrNegocios != null }
        // The business has Nequi without a QR, so opening it starts the upload.
        vm.abrirQr(punto.id)

        compose.onNodeWithText("SUBIR IMAGEN DEL QR").performClick()
        // A plain white 300×300 image holds no QR, so reading fails and the upload goes back to
        // "inicio" with a message.
        responderCon(pantallazo("blanco.png", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }))
        esperar { vm.subidaQr?.estado == "inicio" && vm.subidaQr?.mensaje != null }
        compose.onNodeWithText("No encontramos un QR en esta imagen", substring = true).assertExists()

        compose.onNodeWithText("SUBIR OTRA IMAGEN").performClick()
        // This time the picked image shows a valid QR with the key @tienda.ana.
        responderCon(pantallazo("qr.png", ImagenQr.bitmap(qrBreB("@tienda.ana"))))
        // At "leido", the key is shown and not yet saved.
        esperar { vm.subidaQr?.estado == "leido" }
        compose.onNodeWithText("Llave @tienda.ana").assertExists()
        compose.onNodeWithText("Guardar").performClick()
        esperar { vm.subidaQr == null }
        // single also checks that the server kept exactly one QR for the business.
        assertEquals(qrBreB("@tienda.ana"), punto.qr.values.single())
        assertNull(vm.subidaQr)
    }

    @Test
    fun muestraElQrDelNegocioAPantallaCompleta() {
        abrir("10203040", preparar = {
            servidor.puntos.single().qr["nequi/sms"] = qrBreB("@tienda.ana")
        }) { VentanasQr(it) }
        vm.cargarQr()
        // Waits until the only business in the loaded list has its QR.
        esperar { vm.qrNegocios?.single()?.qr?.isNotEmpty() == true }
        vm.abrirQr(servidor.puntos.single().id)
        // The sheet is drawn as the image that is shared, off the main thread.
        esperar { compose.onAllNodesWithContentDescription("QR de cobro", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Mostrar a pantalla completa").performClick()
        compose.onNodeWithText("Pague aquí").assertExists()
        compose.onNodeWithText("@tienda.ana").assertExists()
        // The business name is shown in capitals.
        compose.onNodeWithText("TIENDA ANA").assertExists()

        // A payment to this business shows over the QR; one to another business that comes while
        // it shows does not leave it there.
        val pago = Pago.desdeJson(servidor.pagoJson(servidor.registrarPago(servidor.puntos.single().id, 15_000)))
        compose.runOnIdle { vm.recibirPago(pago, atrasado = false, anunciarAhora = true) }
        compose.onNodeWithText("Pago recibido").assertExists()
        // Same payment with the next id, for the next business id.
        compose.runOnIdle { vm.recibirPago(pago.copy(id = pago.id + 1, puntoId = pago.puntoId + 1), atrasado = false, anunciarAhora = true) }
        compose.waitForIdle()
        // Advances the Compose clock by 9 s, after which the notice must be gone.
        compose.mainClock.advanceTimeBy(9_000)
        compose.onNodeWithText("Pago recibido").assertDoesNotExist()
    }
}
