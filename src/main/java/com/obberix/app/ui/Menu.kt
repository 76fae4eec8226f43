/*
 * Declares six menu entries, each pairing a visible title with the icon shown when inactive and
 * the one shown when active, both taken from IconosD.
 */
package com.obberix.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

enum class Menu(val titulo: String, val icono: ImageVector, val iconoActivo: ImageVector) {
    INICIO("Inicio", IconosD.inicio, IconosD.inicioActivo),
    PAGOS("Pagos", IconosD.pagos, IconosD.pagosActivo),
    COBRAR("Cobrar", IconosD.cobrar, IconosD.cobrar),       // mismo ícono activo e inactivo
    NEGOCIO("Negocio", IconosD.negocio, IconosD.negocioActivo),
    AYUDA("Ayuda", IconosD.ayuda, IconosD.ayudaActivo),
    AJUSTES("Ajustes", IconosD.ajustes, IconosD.ajustesActivo),
}
