package com.obberix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Íconos vectoriales de mensajes. ms-novedad trae una chispa como segunda capa. */
object IconosMs {
    // Emergencia / urgencia
    val falla: ImageVector = IconosD.deRuta("ms-falla", "M12 3 2 20h20z M12 10v4M12 17h.01", grosor = 2.4f)   // triángulo de alerta
    // Herramienta
    val mantenimiento: ImageVector = IconosD.deRuta("ms-mant", "M14.7 6.3a4 4 0 0 0-5.3 5.3L3 18v3h3l6.4-6.4a4 4 0 0 0 5.3-5.3l-2.6 2.6-2.4-.6-.6-2.4z", grosor = 2.3f)
    // Descubrir / novedades
    val novedad: ImageVector = rellenoMs(
        "ms-novedad",
        "M12 2l2.2 6.2L20.5 10l-6.3 1.8L12 18l-2.2-6.2L3.5 10l6.3-1.8z",
        "M19 15l.9 2.1L22 18l-2.1.9L19 21l-.9-2.1L16 18l2.1-.9z"    // chispa
    )
    // Documentos / guías
    val documentos: ImageVector = IconosD.deRuta("ms-doc", "M6 3h8l4 4v14H6z M14 3v4h4M9 12h6M9 16h6")
    // Escudo / ayuda
    val escudo: ImageVector = IconosD.deRuta("ms-escudo", "M12 3l8 3v6c0 4.5-3.4 8.3-8 9-4.6-.7-8-4.5-8-9V6z M9 12l2 2 4-4")
    // Reloj / horarios
    val reloj: ImageVector = IconosD.deRuta("ms-reloj", "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0z M12 7v5l3 2", grosor = 2.3f)
    // Chevron
    val chev: ImageVector = IconosD.deRuta("ms-chev", "M9 5l7 7-7 7", grosor = 2.6f)
}

/** Ícono relleno de dos capas (la figura y su chispa), desde rutas SVG de 24 × 24. */
private fun rellenoMs(nombre: String, ruta: String, chispa: String): ImageVector =
    ImageVector.Builder(nombre, 24.dp, 24.dp, 24f, 24f)
        .addPath(addPathNodes(ruta), fill = SolidColor(Color.Black))
        .addPath(addPathNodes(chispa), fill = SolidColor(Color.Black))
        .build()
