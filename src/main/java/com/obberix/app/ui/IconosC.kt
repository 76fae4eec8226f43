/*
 * Defines a fixed set of line icons, each built from an SVG path string passed to IconosD.deRuta
 * under a unique key prefixed "c-". Some calls add a third Float argument between 2.4f and 3.6f,
 * and the rest omit it. Every property is a plain val on an object, so each icon is created once
 * and all callers share that instance.
 */
package com.obberix.app.ui

/** Iconos vectoriales de línea construidos a partir de rutas SVG. */
object IconosC {
    /** etiqueta */
    val etiqueta = IconosD.deRuta("c-etiqueta",
        "M3 12V4h8l10 10-8 8z M8.9 8.5a1.4 1.4 0 1 1-2.8 0a1.4 1.4 0 1 1 2.8 0z")

    /** signo de interrogación en círculo */
    val pregunta = IconosD.deRuta("c-pregunta",
        "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0z M9.5 9.5a2.5 2.5 0 1 1 3.5 2.3c-.6.3-1 .9-1 1.6v.6M12 17h.01")

    /** lista con viñetas */
    val lista = IconosD.deRuta("c-lista",
        "M8 6h13M8 12h13M8 18h13M3.5 6h.01M3.5 12h.01M3.5 18h.01")

    /** marcapáginas */
    val guardar = IconosD.deRuta("c-guardar",
        "M19 21l-7-4-7 4V5a2 2 0 0 1 2-2h10a2 2 0 0 1 2 2z")

    /** ida y vuelta */
    val idaVuelta = IconosD.deRuta("c-idavuelta",
        "M17 1l4 4-4 4M3 11V9a4 4 0 0 1 4-4h14M7 23l-4-4 4-4M21 13v2a4 4 0 0 1-4 4H3")

    /** recuadro con marca de verificación */
    val cuaderno = IconosD.deRuta("c-cuaderno",
        "M9 11l3 3 8-8M20 12v7a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h9")

    /** lupa con más */
    val lupaMas = IconosD.deRuta("c-lupamas",
        "M18 11a7 7 0 1 1-14 0a7 7 0 1 1 14 0zM16.5 16.5 21 21M11 8v6M8 11h6", 2.6f)

    /**
     * Each chevron is one two-segment polyline; the left one goes from (15,5) to the point (8,12)
     * and back out to (15,19).
     */
    val chevIzq = IconosD.deRuta("c-chevizq", "M15 5l-7 7 7 7", 2.8f)
    val chevDer = IconosD.deRuta("c-chevder", "M9 5l7 7-7 7", 2.8f)
    val chevAbajo = IconosD.deRuta("c-chevabajo", "M5 9l7 7 7-7", 2.6f)
    /**
     * Two 12-unit strokes that cross at (12,12).
     */
    val mas = IconosD.deRuta("c-mas", "M12 6v12M6 12h12", 3.0f)
    /**
     * x and xChica use the same path, so they differ only in the third argument, 2.8f against
     * 3.6f.
     */
    val x = IconosD.deRuta("c-x", "M6 6l12 12M18 6L6 18", 2.8f)
    val xChica = IconosD.deRuta("c-xchica", "M6 6l12 12M18 6L6 18", 3.6f)

    /**
     * The outline closes through a tail that runs from (8,16) down to (4,20).
     */
    val globo = IconosD.deRuta("c-globo",  // burbuja de chat
        "M4 5h16v11H8l-4 4z M8 9h8M8 12h5")
    /**
     * A closed rectangle plus a V-shaped flap whose point sits at (12,13).
     */
    val sobre = IconosD.deRuta("c-sobre",  // sobre
        "M3 5h18v14H3z M3.5 6l8.5 7 8.5-7")
    /**
     * The circle is drawn as two half arcs of radius 9, because a single SVG arc that ends at its
     * own start point draws nothing; the hand runs from (12,7) to the centre, then to (15,14).
     */
    val reloj = IconosD.deRuta("c-reloj",  // reloj
        "M21 12a9 9 0 1 1-18 0a9 9 0 1 1 18 0z M12 7v5l3 2")
    /**
     * The h.01 segment at (12,16.5) is a near-zero stroke that serves as the dot under the bar.
     */
    val alerta = IconosD.deRuta("c-alerta",  // triángulo de alerta
        "M12 8v5M12 16.5h.01 M10.3 3.9 2.4 18a2 2 0 0 0 1.7 3h15.8a2 2 0 0 0 1.7-3L13.7 3.9a2 2 0 0 0-3.4 0z", 2.4f)

    /** una persona */
    val persona =
        IconosD.deRuta("c-persona", "M16 8a4 4 0 1 1-8 0a4 4 0 1 1 8 0z M4 21c.6-4 3.8-6.5 8-6.5s7.4 2.5 8 6.5")

    /** dos personas */
    val personas = IconosD.deRuta("c-personas",
        "M12.5 8a3.5 3.5 0 1 1-7 0a3.5 3.5 0 1 1 7 0z M2.5 20c.5-3.5 3.2-5.5 6.5-5.5s6 2 6.5 5.5M16 4.8a3.5 3.5 0 0 1 0 6.4M18 14.8c2 .7 3.2 2.5 3.5 5.2")

    /** teléfono */
    val tel =
        IconosD.deRuta("c-tel", "M5 4h4l2 5-2.5 1.5a11 11 0 005 5L15 13l5 2v4a2 2 0 01-2 2A16 16 0 013 6a2 2 0 012-2z")

    /** código QR */
    val qr = IconosD.deRuta("c-qr", "M3 3h7v7H3z M14 3h7v7h-7z M3 14h7v7H3z M14 14h3v3h-3zM18 18h3v3h-3z", 2.4f)
}
