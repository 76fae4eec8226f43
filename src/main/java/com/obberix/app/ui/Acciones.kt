package com.obberix.app.ui

/**
 * Lo que las pantallas le piden a la actividad: actualizar la app y abrir los permisos de Android
 * (batería, mostrar encima, notificaciones, inicio automático de Xiaomi).
 */
class Acciones(
    val actualizar: () -> Unit,
    val iniciarActualizacion: () -> Unit,
    val activarBateria: () -> Unit,
    val activarPopup: () -> Unit,
    val pedirNotificaciones: () -> Unit,
    val abrirInicioAutomatico: () -> Unit,
)
