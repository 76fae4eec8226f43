@file:JvmName("MainViewModelKt")

package com.obberix.app.viewmodel

/** Los mensajes para cada motivo por el que no se puede usar el QR subido. */
val TEXTOS_QR = mapOf(
    "sin_qr" to
        "No encontramos un QR en esta imagen. Tome el pantallazo con el QR " +
        "completo y sin reflejos.",
    "qr_invalido" to
        "Este QR no es de cobro Bre-B. Puede ser de una página web o de otra " +
        "cosa. Busque en la app de su banco el QR para recibir pagos.",
    "no_es_breb" to
        "Este QR no es de cobro Bre-B. Puede ser de una página web o de otra " +
        "cosa. Busque en la app de su banco el QR para recibir pagos.",
    "con_valor" to
        "Este QR tiene un valor fijo. Suba el QR sin valor, el que sirve para " +
        "cualquier pago.",
    "banco_no_activo" to
        "Este negocio ya no recibe pagos de ese banco. Revise sus bancos en " +
        "Mi negocio.",
    "imagen" to "No se pudo abrir esa imagen. Pruebe con un pantallazo.",
)
